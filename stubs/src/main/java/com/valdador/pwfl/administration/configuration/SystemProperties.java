package com.valdador.pwfl.administration.configuration;

import hoststub.Host;

/** Stand-in for the host's system settings, read from the host's settings. */
public class SystemProperties {

    public static String getString(String key) {
        return Host.get().getSettings().getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        return Host.get().getSettings().getProperty(key, defaultValue);
    }

    public static String getPassword(String key) {
        return getString(key);
    }
}
