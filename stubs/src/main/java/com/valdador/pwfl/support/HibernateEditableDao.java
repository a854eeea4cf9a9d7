package com.valdador.pwfl.support;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.orm.hibernate5.HibernateTemplate;

/**
 * Stand-in for the host's Hibernate DAO over the plug-in's session factory: inside a transaction
 * it works in the transaction's session, outside it in a session of its own.
 */
public abstract class HibernateEditableDao<T, ID extends java.io.Serializable> implements EditableDao<T, ID> {

    private HibernateTemplate template;

    @SuppressWarnings("unchecked")
    private final Class<T> entityClass = (Class<T>) GenericTypeResolver.resolveTypeArguments(getClass(), HibernateEditableDao.class)[0];

    @Autowired
    public void setSessionFactory(SessionFactory sessionFactory) {
        template = new HibernateTemplate(sessionFactory);
    }

    @Override
    public T get(ID id) {
        return template.get(entityClass, id);
    }

    @Override
    public void save(T entity) {
        template.save(entity);
    }

    @Override
    public void update(T entity) {
        template.update(entity);
    }

    @Override
    public void delete(T entity) {
        template.delete(entity);
    }
}
