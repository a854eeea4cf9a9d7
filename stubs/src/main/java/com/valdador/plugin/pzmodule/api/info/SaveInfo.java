package com.valdador.plugin.pzmodule.api.info;

/** Stand-in for the PZ module's save context: the form's process and activity. */
public class SaveInfo {

    private final String processId;
    private final String activityId;

    public SaveInfo(String processId, String activityId) {
        this.processId = processId;
        this.activityId = activityId;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }
}
