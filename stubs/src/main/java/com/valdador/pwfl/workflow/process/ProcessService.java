package com.valdador.pwfl.workflow.process;

import java.util.Map;

import hoststub.Host;

/** Stand-in for the host's process service: process variables in the host database. */
public class ProcessService {

    public Map<String, Object> getProcessContext(String processId) {
        return Host.get().getContexts().read(processId);
    }

    public void setProcessContext(String processId, Map<String, Object> context) {
        Host.get().getContexts().write(processId, context);
    }
}
