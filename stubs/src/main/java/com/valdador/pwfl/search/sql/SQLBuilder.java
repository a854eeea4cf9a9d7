package com.valdador.pwfl.search.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.Type;

/** Stand-in for the host's SQL search builder: a query, its named parameters, scalars and filters. */
public class SQLBuilder {

    private String query;
    private final Map<String, Type> scalars = new LinkedHashMap<>();
    private final Map<String, Object> parameters = new HashMap<>();
    private final List<SimpleSQLFilter> filters = new ArrayList<>();

    public void setQuery(String query) {
        this.query = query;
    }

    public void addScalar(String name, Type type) {
        scalars.put(name, type);
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public void addFilter(SimpleSQLFilter filter) {
        filters.add(filter);
    }

    public String getQuery() {
        return query;
    }

    public Map<String, Type> getScalars() {
        return scalars;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public List<SimpleSQLFilter> getFilters() {
        return filters;
    }
}
