package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.content.exception.NoSuchConfigurationException;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;

/** Stand-in for the config manager: keeps each plug-in's configuration files in a folder. */
public class ConfigurationFileService {

    private final File folder;

    public ConfigurationFileService(File folder) {
        this.folder = folder;
    }

    private File file(String pluginKey, String fileId) {
        return new File(new File(folder, pluginKey), fileId);
    }

    /** The ids of the plug-in's files, sorted; NoSuchConfigurationException when it has none. */
    public String[] getAllReadableFilesIds(String pluginKey) {
        String[] ids = new File(folder, pluginKey).list();
        if (ids == null || ids.length == 0) {
            throw new NoSuchConfigurationException("No configuration files for " + pluginKey);
        }
        Arrays.sort(ids);
        return ids;
    }

    public InputStream readFile(String pluginKey, String fileId) throws IOException {
        if (!doesFileExist(pluginKey, fileId)) {
            throw new NoSuchConfigurationException("No configuration " + fileId + " for " + pluginKey);
        }
        return Files.newInputStream(file(pluginKey, fileId).toPath());
    }

    public boolean doesFileExist(String pluginKey, String fileId) {
        return file(pluginKey, fileId).isFile();
    }

    public void createFile(String pluginKey, String fileId, FileType fileType) {
        try {
            File file = file(pluginKey, fileId);
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveFile(String pluginKey, String fileId, InputStream content) {
        try (InputStream in = content) {
            Files.copy(in, file(pluginKey, fileId).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
