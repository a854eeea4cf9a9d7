package org.enhydra.shark.xpdl.elements;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for a package of process definitions. */
public class Package {

    private final String id;
    private final Map<String, WorkflowProcess> processes = new LinkedHashMap<>();

    public Package(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void add(WorkflowProcess process) {
        processes.put(process.getId(), process);
    }

    public WorkflowProcess getWorkflowProcess(String id) {
        return processes.get(id);
    }
}
