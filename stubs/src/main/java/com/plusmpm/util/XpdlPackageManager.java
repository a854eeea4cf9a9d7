package com.plusmpm.util;

import java.util.Map;

import org.enhydra.shark.xpdl.elements.Package;

import hoststub.Host;

/** Stand-in for the workflow engine's package registry: the process definitions of the host data. */
public class XpdlPackageManager {

    private static final XpdlPackageManager INSTANCE = new XpdlPackageManager();

    public static XpdlPackageManager getInstance() {
        return INSTANCE;
    }

    public Package getPackageByProcessId(String processId) {
        String packageId = Host.get().getJdbc().queryForObject("select d.PackageId from processes p join ProcessDefinitions d on p.ProcessDefinition = d.oid where p.Id = :p",
                Map.of("p", processId), String.class);
        return Host.get().getDefinitions().getPackage(packageId);
    }
}
