package com.plusmpm.database;

/** Stand-in for a row of the host's document templates: its file. */
public class DocumentTemplateTable {

    private final String templatePath;

    public DocumentTemplateTable(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getTemplatePath() {
        return templatePath;
    }
}
