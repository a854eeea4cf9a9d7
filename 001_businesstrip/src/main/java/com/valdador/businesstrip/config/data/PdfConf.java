/*
 * Plain bean of three nullable settings, a run flag, a document class name and a template name,
 * with no defaults, so an unset value reads as null.
 */
package com.valdador.businesstrip.config.data;

public class PdfConf {
    private Boolean run;
    private String documentClass;
    private String templateName;

    public Boolean getRun() {
        return run;
    }

    public void setRun(Boolean run) {
        this.run = run;
    }

    public String getDocumentClass() {
        return documentClass;
    }

    public void setDocumentClass(String documentClass) {
        this.documentClass = documentClass;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}
