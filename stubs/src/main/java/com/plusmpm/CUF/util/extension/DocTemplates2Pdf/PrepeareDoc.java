package com.plusmpm.CUF.util.extension.DocTemplates2Pdf;

import java.io.File;
import java.util.Map;

/** Stand-in for the host's document renderer (placeholder until the renderer is written). */
public class PrepeareDoc {

    public static File prepareDocument(String templatePath, String outputPath, Map<String, Object> externalContext,
            Map<String, Object> variables, String placeholderPrefix, String processId, String activityId,
            String userName, boolean pdf) throws Exception {
        throw new UnsupportedOperationException("renderer not written yet");
    }
}
