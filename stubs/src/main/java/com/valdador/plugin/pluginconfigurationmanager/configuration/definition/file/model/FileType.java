package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model;

/** Stand-in for the config manager's file types. */
public enum FileType {
    JSON
}
