package com.plusmpm.util;

import java.util.Map;

import hoststub.Host;

/** Stand-in for the workflow engine's helpers: the definitions of a running process and activity. */
public class SharkFunctions {

    public static String getProcessDefId(String processId) {
        return Host.get().getJdbc().queryForObject("select d.Name from processes p join ProcessDefinitions d on p.ProcessDefinition = d.oid where p.Id = :p",
                Map.of("p", processId), String.class);
    }

    public static String getActivityDefId(String processId, String activityId) {
        return Host.get().getJdbc().queryForObject("select ActivityDefinitionId from activities where Id = :a",
                Map.of("a", activityId), String.class);
    }
}
