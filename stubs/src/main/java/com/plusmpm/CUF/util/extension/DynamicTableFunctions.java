package com.plusmpm.CUF.util.extension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's dynamic table helpers. A dynamic table is a set of process variables,
 * one a column, each holding its cells joined with ';'; a column with an empty value has no rows.
 */
public class DynamicTableFunctions {

    private static String[] cells(Object value) {
        String text = value == null ? "" : value.toString();
        return text.isEmpty() ? new String[0] : text.split(";", -1);
    }

    private static String cell(String[] cells, int row) {
        return row < cells.length ? cells[row] : "";
    }

    /** Rows of the table, column id to cell, for the columns present in the map. */
    public static List<Map<String, String>> convertFromMapToListOfMaps(Map<String, Object> map, String[] columns) {
        Map<String, String[]> table = new LinkedHashMap<>();
        int rows = 0;
        for (String column : columns) {
            if (map.containsKey(column)) {
                String[] cells = cells(map.get(column));
                table.put(column, cells);
                rows = Math.max(rows, cells.length);
            }
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            Map<String, String> record = new HashMap<>();
            for (Map.Entry<String, String[]> column : table.entrySet()) {
                record.put(column.getKey(), cell(column.getValue(), row));
            }
            result.add(record);
        }
        return result;
    }

    /** The columns' values, each joining the rows' cells with ';' (a missing cell is empty). */
    public static Map<String, Object> convertFromListOfMapsToMap(List<Map<String, String>> rows, String[] columns) {
        Map<String, Object> result = new HashMap<>();
        for (String column : columns) {
            List<String> cells = new ArrayList<>();
            for (Map<String, String> row : rows) {
                String value = row.get(column);
                cells.add(value == null ? "" : value);
            }
            result.put(column, String.join(";", cells));
        }
        return result;
    }

    /**
     * Removes the rows whose cells in every condition column equal the condition's value and
     * returns the given columns (those present in the map) with the remaining rows.
     */
    public static Map<String, Object> deleteRecordsAllConditions(Map<String, Object> map, String[] columns, Map<String, String> conditions) {
        List<Map<String, String>> kept = new ArrayList<>();
        for (Map<String, String> row : convertFromMapToListOfMaps(map, columns)) {
            boolean matches = conditions.entrySet().stream().allMatch(c -> c.getValue().equals(row.get(c.getKey())));
            if (!matches) {
                kept.add(row);
            }
        }
        Map<String, Object> result = convertFromListOfMapsToMap(kept, columns);
        result.keySet().retainAll(map.keySet());
        return result;
    }
}
