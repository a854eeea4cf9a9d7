package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.initconfiguration;

import java.io.InputStream;

import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;

/** Stand-in for a file offered to the config manager. */
public class InitConfigurationDto {

    private final String id;
    private final FileType fileType;
    private final InputStream content;

    public InitConfigurationDto(String id, FileType fileType, InputStream content) {
        this.id = id;
        this.fileType = fileType;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public FileType getFileType() {
        return fileType;
    }

    public InputStream getContent() {
        return content;
    }
}
