package com.valdador.businesstrip.settlement;

import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.businesstrip.database.model.BusinessTripQuantities;
import com.valdador.businesstrip.dto.BusinessTripDto;
import com.valdador.businesstrip.exception.DMException;

/**
 * Implementations are looked up by bean qualifier in SettlementServiceFactory, one for each
 * country and trip type.
 */
public interface SettlementService {

    // Calculate business trip settlement
    public BusinessTrip settle(BusinessTrip businessTrip, BusinessTripDto dataToSettle, SettlementCountry settlementCountry) throws Exception;

    //Suma  przebytych  km ze  stawka  za  1  km
    public double calculateKilometrageAllowance(BusinessTrip trip) throws DMException;

    // Public transport allowance
    public double calculateDomesticPublicTransportAllowance(BusinessTripQuantities tripQuantities, String delegationFinishDate);

    // Accommodation allowance
    public double calculateDomesticAccommodationAllowance(BusinessTripQuantities tripQuantities, String delegationFinishDate);

    // Full diet calculation based on trip minutes
    public Double calculateDomesticDietFullAmount(long tripMinutes, String delegationFinishDate);
    /**
     * Overload for fractional diet counts; the long version takes trip minutes.
     */
    public Double calculateDomesticDietFullAmount(double dietCount, String delegationFinishDate);

    /**
     * Deductions are calculated against the given fullDiet amount, using rules read from jsonConf.
     */
    public Double calculateDomesticDietDeductions(BusinessTripQuantities tripQuantities, double fullDiet, String delegationFinishDate, JsonConf jsonConf);

}
