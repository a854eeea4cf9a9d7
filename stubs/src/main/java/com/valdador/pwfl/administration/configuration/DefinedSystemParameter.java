package com.valdador.pwfl.administration.configuration;

/** Stand-in for the host's named system settings. */
public enum DefinedSystemParameter {
    DECIMAL_SEPARATOR("DecimalSeparator");

    private final String key;

    DefinedSystemParameter(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
