package com.valdador.pwfl.datasource;

import java.util.List;
import java.util.Map;

import hoststub.Host;

/** Stand-in for the host's data sources: SQL queries over the host database, kept in its datasources table. */
public class DataSourceService {

    /** The data source with that id, or null. */
    public DataSourceInstance getDataSource(String id) {
        List<String> queries = Host.get().getJdbc().queryForList("select query from datasources where id = :id",
                Map.of("id", id == null ? "" : id), String.class);
        return queries.isEmpty() ? null : new DataSourceInstance(queries.get(0));
    }
}
