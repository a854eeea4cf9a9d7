/*
 * Repository contract for BusinessTripDocument entities with String keys, inheriting its
 * operations from EditableDao.
 */
package com.valdador.businesstrip.document;

import com.valdador.pwfl.support.EditableDao;

public interface BusinessTripDocumentDao extends EditableDao<BusinessTripDocument, String> {
}
