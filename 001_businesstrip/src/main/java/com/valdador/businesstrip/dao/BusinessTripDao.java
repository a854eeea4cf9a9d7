/*
 * Declares the DAO type for BusinessTrip: EditableDao typed with String ids, adding no methods.
 */
package com.valdador.businesstrip.dao;

import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.pwfl.support.EditableDao;

public interface BusinessTripDao extends EditableDao<BusinessTrip, String> {}
