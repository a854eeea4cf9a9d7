package com.valdador.pwfl.persistence.support.hibernate;

import java.util.Properties;

import org.springframework.orm.hibernate5.LocalSessionFactoryBean;

import hoststub.Host;

/** Stand-in for the host's session factory bean: a plug-in's entities mapped on the host database. */
public class SystemBaseSessionFactoryBean extends LocalSessionFactoryBean {

    public SystemBaseSessionFactoryBean() {
        setDataSource(Host.get().getDataSource());
        Properties properties = new Properties();
        properties.setProperty("hibernate.hbm2ddl.auto", "update");
        properties.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        setHibernateProperties(properties);
    }
}
