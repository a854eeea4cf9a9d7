package com.plusmpm.database.hibernate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.jdbc.Work;

/** Stand-in for the host's table check: run as Hibernate work, it tells whether the table exists. */
public class JdbcTableManager implements Work {

    private final String tableName;
    private boolean exists;

    public JdbcTableManager(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void execute(Connection connection) throws SQLException {
        try (ResultSet tables = connection.getMetaData().getTables(null, null, null, new String[] { "TABLE" })) {
            while (tables.next()) {
                exists |= tableName.equalsIgnoreCase(tables.getString("TABLE_NAME"));
            }
        }
    }

    public boolean isExists() {
        return exists;
    }
}
