package com.plusmpm.database.hibernate;

import org.hibernate.Session;

import hoststub.Host;

/** Stand-in for the host's Hibernate access: a new session on the host database. */
public class HibernateUtil {

    public static Session getSession() {
        return Host.get().getHostSessionFactory().openSession();
    }
}
