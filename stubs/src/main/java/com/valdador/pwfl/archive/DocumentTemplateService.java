package com.valdador.pwfl.archive;

import java.io.File;

import com.plusmpm.database.DocumentTemplateTable;

import hoststub.Host;

/** Stand-in for the host's document templates: .docx files in the host's templates folder. */
public class DocumentTemplateService {

    /** The template of that name (file name without .docx), or null when there is none. */
    public DocumentTemplateTable getByName(String name) {
        File file = new File(Host.get().getTemplatesFolder(), name + ".docx");
        return file.isFile() ? new DocumentTemplateTable(file.getAbsolutePath()) : null;
    }
}
