package com.valdador.plugin.framework;

import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

/**
 * Stand-in for the host's plug-in handle: its key, its resources, its class loader and its
 * Spring context.
 */
public class Plugin {

    private final String key;
    private final ClassLoader classLoader;
    private final URL root;
    private ConfigurableApplicationContext context;

    public Plugin(String key, ClassLoader classLoader, URL root) {
        this.key = key;
        this.classLoader = classLoader;
        this.root = root;
    }

    public String getKey() {
        return key;
    }

    /** A resource of the plug-in, by its path from the plug-in's resources root; null when absent. */
    public Resource getResource(String path) {
        try {
            Resource resource = new UrlResource(new URL(root, path));
            return resource.exists() ? resource : null;
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(path, e);
        }
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public ConfigurableApplicationContext getContext() {
        return context;
    }

    public void setContext(ConfigurableApplicationContext context) {
        this.context = context;
    }
}
