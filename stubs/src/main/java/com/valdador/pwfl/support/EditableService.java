package com.valdador.pwfl.support;

/** Stand-in for the host's service of an editable entity. */
public interface EditableService<T, ID> {

    T get(ID id);

    void save(T entity);

    void update(T entity);

    void delete(T entity);
}
