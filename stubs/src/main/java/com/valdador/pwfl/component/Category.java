package com.valdador.pwfl.component;

/** Stand-in for the host's component category. */
public interface Category {

    String getName();
}
