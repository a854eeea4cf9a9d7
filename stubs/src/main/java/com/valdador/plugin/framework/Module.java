package com.valdador.plugin.framework;

/** Stand-in for the host's plug-in module: the object a module offers to other plug-ins. */
public interface Module<T> {

    T getObject();
}
