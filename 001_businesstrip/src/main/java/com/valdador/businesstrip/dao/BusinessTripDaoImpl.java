/*
 * Registers the Spring bean "businessTripDao", which takes all its behaviour from
 * HibernateEditableDao typed for BusinessTrip with String ids.
 */
package com.valdador.businesstrip.dao;

import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository("businessTripDao")
public class BusinessTripDaoImpl extends HibernateEditableDao<BusinessTrip, String>
        implements BusinessTripDao {}
