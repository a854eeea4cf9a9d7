package com.valdador.plugin.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in for a file of a plug-in's store. */
public class PluginStoreResource {

    private final File file;

    public PluginStoreResource(File file) {
        this.file = file;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }
}
