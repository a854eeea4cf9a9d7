package com.valdador.plugin.framework.support.module;

import org.w3c.dom.Element;

import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;

/**
 * Stand-in for the host's module base class: the host hands it the declaring plug-in and the
 * module's descriptor element, then calls initModule and enable.
 */
public abstract class ModuleSupport<T> implements Module<T> {

    private Plugin plugin;
    private Element definition;

    public void init(Plugin plugin, Element definition) throws PluginsException {
        this.plugin = plugin;
        this.definition = definition;
        initModule();
    }

    protected void initModule() throws PluginsException {
    }

    public void enable() throws PluginsException {
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public Element getDefinition() {
        return definition;
    }
}
