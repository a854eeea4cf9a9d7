/*
 * Spring service giving the business-trip entity, keyed by String, the inherited editable-service
 * operations by injecting BusinessTripDao into the inherited dao field through the setter.
 */
package com.valdador.businesstrip;

import com.valdador.businesstrip.dao.BusinessTripDao;
import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.pwfl.util.EditableServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusinessTripServiceImpl extends EditableServiceImpl<BusinessTrip, String, BusinessTripDao>
        implements BusinessTripService {

    @Autowired
    public void setDao(BusinessTripDao dao) {
        this.dao = dao;
    }

}
