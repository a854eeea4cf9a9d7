package com.valdador.plugin.framework.support.module;

import org.w3c.dom.Element;

/** Stand-in for the host's descriptor helper. */
public class ModuleHelper {

    /** The attribute of the module's descriptor element; null when it is not set. */
    public static String getAttribute(String name, Element definition) {
        return definition.hasAttribute(name) ? definition.getAttribute(name) : null;
    }
}
