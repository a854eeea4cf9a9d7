package com.valdador.pwfl.search;

/** Stand-in for the host's search filter operators. */
public enum FilterOperator {
    EQ("=");

    private final String sql;

    FilterOperator(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
