package com.valdador.businesstrip;

import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.pwfl.support.EditableService;

/**
 * Obsługuje tabele modułu delegacji
 */
public interface BusinessTripService extends EditableService<BusinessTrip, String> {
}
