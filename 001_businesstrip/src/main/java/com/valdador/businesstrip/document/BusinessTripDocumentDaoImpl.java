/*
 * Spring repository bean named businessTripDocumentDao that gets its persistence behaviour from
 * HibernateEditableDao and adds no members of its own.
 */
package com.valdador.businesstrip.document;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository("businessTripDocumentDao")
public class BusinessTripDocumentDaoImpl
        extends HibernateEditableDao<BusinessTripDocument, String>
        implements BusinessTripDocumentDao {
}
