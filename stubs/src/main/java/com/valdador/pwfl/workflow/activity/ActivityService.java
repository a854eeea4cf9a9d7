package com.valdador.pwfl.workflow.activity;

import java.util.List;
import java.util.Map;

import hoststub.Host;

/**
 * Stand-in for the host's activity service. An activity works on its process's variables, so its
 * context is the process context.
 */
public class ActivityService {

    public Map<String, Object> getActivityContext(String processId, String activityId) {
        return Host.get().getContexts().read(processId);
    }

    public void setActivityContext(String processId, String activityId, Map<String, Object> context) {
        Host.get().getContexts().write(processId, context);
    }

    /** Logins of the users the activity is assigned to. */
    public List<String> getAssignments(String processId, String activityId) {
        return Host.get().getJdbc().queryForList("select username from assignments where activity_id = :a order by username",
                Map.of("a", activityId), String.class);
    }
}
