package com.valdador.pwfl.translation;

import java.util.Properties;

/** Stand-in for a plug-in's translator over its translations/messages.properties. */
public class Translator {

    private final Properties messages;

    public Translator(Properties messages) {
        this.messages = messages;
    }

    public String getMessage(String key) {
        String message = messages.getProperty(key);
        if (message == null) {
            throw new NoTranslationException(key);
        }
        return message;
    }
}
