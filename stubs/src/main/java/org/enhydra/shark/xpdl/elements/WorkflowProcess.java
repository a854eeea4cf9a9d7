package org.enhydra.shark.xpdl.elements;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for a process definition. */
public class WorkflowProcess {

    private final String id;
    private final Map<String, Activity> activities = new LinkedHashMap<>();

    public WorkflowProcess(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void add(Activity activity) {
        activities.put(activity.getId(), activity);
    }

    public Activity getActivity(String id) {
        return activities.get(id);
    }
}
