package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.content.exception;

/** Stand-in for the config manager's error for a missing configuration. */
public class NoSuchConfigurationException extends RuntimeException {

    public NoSuchConfigurationException(String message) {
        super(message);
    }
}
