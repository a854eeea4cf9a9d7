package com.plusmpm.CUF.util.extension;

import java.util.Map;

import com.valdador.pwfl.util.ServiceFactory;

/** Stand-in for the host's client helpers: an activity's variables. */
public class SharkClientFunctions {

    public static Map<String, Object> getActivityContextMap(String processId, String activityId) {
        return ServiceFactory.getActivityService().getActivityContext(processId, activityId);
    }
}
