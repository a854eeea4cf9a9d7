package com.valdador.pwfl.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

import hoststub.Host;

/**
 * Stand-in for the host's document archive: files kept per document class in the host's work
 * folder, each linked to a process in the archive_documents table.
 */
public class ArchiveService {

    /** Stores a copy of the file in the document class, links it to the process and returns its id. */
    public String addDocument(String documentClass, File file, String processId) throws IOException {
        File folder = new File(new File(Host.get().getWork(), "archive"), documentClass);
        folder.mkdirs();
        File stored = File.createTempFile("doc", "-" + file.getName(), folder);
        Files.copy(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        KeyHolder key = new GeneratedKeyHolder();
        Host.get().getJdbc().update("insert into archive_documents (document_class, process_id, file_name, path) values (:c, :p, :f, :s)",
                new MapSqlParameterSource(Map.of("c", documentClass, "p", processId, "f", file.getName(), "s", stored.getAbsolutePath())),
                key, new String[] { "id" });
        return String.valueOf(key.getKey());
    }
}
