package com.valdador.pwfl.util;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.support.EditableService;

/** Stand-in for the host's service base over a DAO. */
public abstract class EditableServiceImpl<T, ID, D extends EditableDao<T, ID>> implements EditableService<T, ID> {

    protected D dao;

    @Override
    public T get(ID id) {
        return dao.get(id);
    }

    @Override
    public void save(T entity) {
        dao.save(entity);
    }

    @Override
    public void update(T entity) {
        dao.update(entity);
    }

    @Override
    public void delete(T entity) {
        dao.delete(entity);
    }
}
