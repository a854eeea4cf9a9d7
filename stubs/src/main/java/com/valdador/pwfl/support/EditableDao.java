package com.valdador.pwfl.support;

/** Stand-in for the host's DAO of an editable entity. */
public interface EditableDao<T, ID> {

    T get(ID id);

    void save(T entity);

    void update(T entity);

    void delete(T entity);
}
