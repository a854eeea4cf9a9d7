package com.valdador.pwfl.transaction;

import javax.sql.DataSource;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * Stand-in for the workflow engine's transaction manager: a JDBC transaction on the host database
 * that a plug-in's Hibernate session does not join (it reads and writes in a session of its own).
 */
public class SharkTransactionManager extends DataSourceTransactionManager {

    public SharkTransactionManager(DataSource dataSource) {
        super(dataSource);
        setTransactionSynchronization(SYNCHRONIZATION_NEVER);
    }

    public SharkTransaction getSharkTransaction() {
        return new SharkTransaction();
    }
}
