package com.valdador.pwfl.search.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

import hoststub.Host;

/**
 * Stand-in for the host's SQL search: runs the builder's query on the host database with its named
 * parameters; each filter is added to the query's conditions (on the columns of its tables) with its
 * value bound as a parameter.
 */
public class SQLFinder {

    public List<Map<String, Object>> find(SQLBuilder builder) {
        StringBuilder sql = new StringBuilder(builder.getQuery());
        boolean hasWhere = builder.getQuery().toLowerCase().contains(" where ");
        Map<String, Object> parameters = new HashMap<>(builder.getParameters());
        for (int i = 0; i < builder.getFilters().size(); i++) {
            SimpleSQLFilter filter = builder.getFilters().get(i);
            sql.append(i == 0 && !hasWhere ? " where " : " and ").append(filter.getColumn())
                    .append(' ').append(filter.getOperator().getSql()).append(" :filter").append(i);
            parameters.put("filter" + i, filter.getValue());
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : Host.get().getJdbc().queryForList(sql.toString(), parameters)) {
            Map<String, Object> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            byName.putAll(row);
            Map<String, Object> scalars = new LinkedHashMap<>();
            for (Map.Entry<String, Type> scalar : builder.getScalars().entrySet()) {
                scalars.put(scalar.getKey(), convert(byName.get(scalar.getKey()), scalar.getValue()));
            }
            result.add(scalars);
        }
        return result;
    }

    private Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (type == StandardBasicTypes.STRING) {
            return value.toString();
        }
        if (type == StandardBasicTypes.INTEGER) {
            return ((Number) value).intValue();
        }
        return value;
    }
}
