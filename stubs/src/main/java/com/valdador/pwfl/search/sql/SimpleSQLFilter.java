package com.valdador.pwfl.search.sql;

import com.valdador.pwfl.search.FilterOperator;

/** Stand-in for a filter of a host SQL search: column, value and operator. */
public class SimpleSQLFilter {

    private final String column;
    private final Object value;
    private final FilterOperator operator;

    public SimpleSQLFilter(String column, Object value, FilterOperator operator) {
        this.column = column;
        this.value = value;
        this.operator = operator;
    }

    public String getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public FilterOperator getOperator() {
        return operator;
    }
}
