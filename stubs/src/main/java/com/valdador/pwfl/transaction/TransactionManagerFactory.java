package com.valdador.pwfl.transaction;

import hoststub.Host;

/** Stand-in for the host's transaction manager factory. */
public class TransactionManagerFactory {

    public static SharkTransactionManager getSharkTransactionManager() {
        return Host.get().getSharkTransactionManager();
    }
}
