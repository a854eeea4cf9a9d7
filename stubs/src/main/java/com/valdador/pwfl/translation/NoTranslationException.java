package com.valdador.pwfl.translation;

/** Stand-in for the host's error for a key with no translation. */
public class NoTranslationException extends RuntimeException {

    public NoTranslationException(String key) {
        super("No translation for " + key);
    }
}
