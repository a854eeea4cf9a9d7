package com.valdador.businesstrip.database;

import com.plusmpm.database.hibernate.JdbcTableManager;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SessionFactoryUtil {
    private static final Logger log = LoggerFactory.getLogger(SessionFactoryUtil.class);

    /**
     * Null until Spring calls setSessionFactory on the bean, so a tableExists call before that
     * throws NullPointerException.
     */
    private static SessionFactory sessionFactory;

    // Spring does not inject static fields directly, so the static field is set through this setter;
    // tableExists is called on the bean, so that its transaction binds a session
    @Autowired
    public void setSessionFactory(SessionFactory sessionFactory) {
        SessionFactoryUtil.sessionFactory = sessionFactory;
    }

    @Transactional(rollbackFor = Exception.class)
    public boolean tableExists(String tableName) throws HibernateException {
        JdbcTableManager jdbcTableManager = new JdbcTableManager(tableName);
        // getCurrentSession needs a session bound to the calling thread; doWork runs the manager
        // on its JDBC connection, and isExists is read only after that returns.
        sessionFactory.getCurrentSession().doWork(jdbcTableManager);
        return jdbcTableManager.isExists();
    }
}
