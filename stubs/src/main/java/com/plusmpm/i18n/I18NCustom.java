package com.plusmpm.i18n;

import java.util.Locale;

import hoststub.Host;

/** Stand-in for the host's own custom translations (host setting "i18n.<key>"); the key when there is none. */
public class I18NCustom {

    private final Locale locale;

    public I18NCustom(Locale locale) {
        this.locale = locale;
    }

    public String getString(String key) {
        return Host.get().getSettings().getProperty("i18n." + key, key);
    }
}
