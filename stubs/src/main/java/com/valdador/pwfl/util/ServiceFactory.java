package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.ArchiveService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

/** Stand-in for the host's service factory. */
public class ServiceFactory {

    public static ProcessService getProcessService() {
        return new ProcessService();
    }

    public static ActivityService getActivityService() {
        return new ActivityService();
    }

    public static DocumentTemplateService getDocumentTemplateService() {
        return new DocumentTemplateService();
    }

    public static ArchiveService getArchiveService() {
        return new ArchiveService();
    }
}
