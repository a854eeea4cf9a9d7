package com.valdador.plugin.framework;

import java.io.File;

/** Stand-in for a plug-in's own file store: a folder of the host's work directory. */
public class PluginStore {

    private final File folder;

    public PluginStore(File folder) {
        this.folder = folder;
    }

    /** The stored file at the path, or null when there is none. */
    public PluginStoreResource read(String path) {
        File file = new File(folder, path);
        return file.isFile() ? new PluginStoreResource(file) : null;
    }
}
