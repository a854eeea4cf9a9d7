/*
 * Resolves user-facing text from the plugin's translator, and falls back to the platform
 * I18NCustom bundle for the current locale when the translator has no entry.
 */
package com.valdador.businesstrip.util;

import com.plusmpm.i18n.I18NCustom;
import com.valdador.pwfl.translation.NoTranslationException;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

import org.springframework.context.i18n.LocaleContextHolder;

public class Translation {

    /**
     * The translator is asked with the key in property form, while the fallback bundle gets the
     * key unchanged.
     */
    public static String getCustomMessage(String key) {
        try {
            return get().getMessage(getAsProperty(key));
        } catch (NoTranslationException e) {
            I18NCustom custom = new I18NCustom(LocaleContextHolder.getLocale());
            return custom.getString(key);
        }
    }

    public static Translator get() {
        return Translators.get("com.valdador.plugin-business-trip");
    }
    /**
     * Each run of spaces, tabs, '=' or ':' becomes a single underscore, so "Trip cost: total"
     * gives "Trip_cost_total".
     */
    private static String getAsProperty(String name) {
        return name.replaceAll("[ \t=:]+", "_");
    }
}
