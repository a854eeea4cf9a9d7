/*
 * Listener hook whose default returns the given process variable map unchanged; implementations
 * may edit or replace it.
 */
package com.valdador.businesstrip.module;

import com.valdador.businesstrip.database.model.BusinessTrip;

import java.util.Map;

public interface BusinessTripListeners {

    default public Map<String, Object> beforeWriteToProcess(Map<String, Object> processVariables, BusinessTrip businessTrip) {
        return processVariables;
    };
}
