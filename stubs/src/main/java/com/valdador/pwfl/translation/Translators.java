package com.valdador.pwfl.translation;

import hoststub.Host;

/** Stand-in for the host's translators: one per loaded plug-in. */
public class Translators {

    public static Translator get(String pluginKey) {
        return Host.get().getPlugin(pluginKey).getTranslator();
    }

    /** The translator of the plug-in whose package holds the class. */
    public static Translator get(Class<?> type) {
        return Host.get().getPluginOf(type).getTranslator();
    }
}
