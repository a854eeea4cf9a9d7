/*
 * Plugin module that reads a listener class name from the definition's "class" attribute at init,
 * then on enable loads it with the plugin's class loader and builds it as an autowired bean.
 * getObject returns null until enable succeeds.
 */
package com.valdador.businesstrip.module;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;

public class BusinessTripListenersModule extends ModuleSupport<BusinessTripListeners> {

    private String className;

    private BusinessTripListeners listener;

    @Override
    protected void initModule() throws PluginsException {
        className = ModuleHelper.getAttribute("class", getDefinition());
    }

    @Override
    public void enable() throws PluginsException {
        Plugin plugin = getPlugin();
        try {
            Class<?> clazz = plugin.getClassLoader().loadClass(className);
            // Checking first turns a wrong class into a PluginsException instead of a
            // ClassCastException at the cast below.
            if (!BusinessTripListeners.class.isAssignableFrom(clazz)) {
                throw new PluginsException("BusinessTrip class specified in \"class\" attribute must implement interface " + BusinessTripListeners.class);
            }
            this.listener = (BusinessTripListeners)plugin.getContext().getAutowireCapableBeanFactory().createBean(clazz);
        } catch (ClassNotFoundException exception) {
            throw new PluginsException("Class specified in \"class\" attribute not found", exception);
        }
    }

    @Override
    public BusinessTripListeners getObject() {
        return listener;
    }


}
