/*
 * Groups four string-to-string parameter maps, one per table, behind Lombok-generated accessors.
 */
package com.valdador.businesstrip.dto;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class OutputParamsDto {
    /**
     * Each map starts empty, so a getter returns null only after a setter has passed null.
     */
    private Map<String, String> spendingsTableParams = new HashMap<>();
    private Map<String, String> summaryTableParams = new HashMap<>();
    private Map<String, String> costsTableParams = new HashMap<>();
    private Map<String, String> routesTableParams = new HashMap<>();
}
