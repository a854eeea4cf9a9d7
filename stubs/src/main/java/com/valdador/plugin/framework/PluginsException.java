package com.valdador.plugin.framework;

/** Stand-in for the host's plug-in framework error. */
public class PluginsException extends Exception {

    public PluginsException(String message) {
        super(message);
    }

    public PluginsException(String message, Throwable cause) {
        super(message, cause);
    }
}
