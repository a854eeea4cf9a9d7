package com.plusmpm.database;

/** Stand-in for a row of the host's document templates: its name and file. */
public class DocumentTemplateTable {

    private final String name;
    private final String templatePath;

    public DocumentTemplateTable(String name, String templatePath) {
        this.name = name;
        this.templatePath = templatePath;
    }

    public String getName() {
        return name;
    }

    public String getTemplatePath() {
        return templatePath;
    }
}
