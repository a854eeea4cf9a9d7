package com.valdador.plugin.framework;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.GenericTypeResolver;

import com.valdador.plugin.framework.support.module.ModuleSupport;

/** Stand-in for the host's module registry: the enabled modules of every loaded plug-in. */
public class ModuleAccessor {

    private final List<ModuleSupport<?>> enabled = new ArrayList<>();

    public void add(ModuleSupport<?> module) {
        enabled.add(module);
    }

    /** The enabled modules whose object type is the given type. */
    @SuppressWarnings("unchecked")
    public <T> List<Module<T>> getModules(Class<T> type) {
        List<Module<T>> result = new ArrayList<>();
        for (ModuleSupport<?> module : enabled) {
            Class<?> objectType = GenericTypeResolver.resolveTypeArgument(module.getClass(), ModuleSupport.class);
            if (type.equals(objectType)) {
                result.add((Module<T>) module);
            }
        }
        return result;
    }
}
