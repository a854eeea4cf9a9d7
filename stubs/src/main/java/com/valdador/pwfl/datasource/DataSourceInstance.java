package com.valdador.pwfl.datasource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.valdador.pwfl.search.CountedResult;

import hoststub.Host;

/** Stand-in for a host data source: its SQL runs with the call's parameters bound by name. */
public class DataSourceInstance {

    private final String query;

    public DataSourceInstance(String query) {
        this.query = query;
    }

    /** Rows with lower-case column names; parameters the query does not name are ignored. */
    public CountedResult<Map<String, Object>> execute(Map<String, String> parameters, Object paging) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : Host.get().getJdbc().queryForList(query, parameters)) {
            Map<String, Object> lower = new LinkedHashMap<>();
            row.forEach((k, v) -> lower.put(k.toLowerCase(Locale.ROOT), v));
            rows.add(lower);
        }
        return new CountedResult<>(rows);
    }
}
