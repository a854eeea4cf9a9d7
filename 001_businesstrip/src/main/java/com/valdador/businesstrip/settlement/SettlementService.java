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
    public BusinessTrip settle(BusinessTrip bt, BusinessTripDto businessTripQuantities, SettlementCountry settlementCountry) throws Exception;

    //Suma  przebytych  km ze  stawka  za  1  km
    public double calculateKilometrageAllowance(BusinessTrip result) throws DMException;

    // Public transport allowance
    public double calculateDomesticPublicTransportAllowance(BusinessTripQuantities tripQuantities, String currency);

    // Accommodation allowance
    public double calculateDomesticAccommodationAllowance(BusinessTripQuantities tripQuantities, String currency);

    // Full diet calculation based on days
    public Double calculateDomesticDietFullAmount(long days, String currency);
    /**
     * Overload for fractional day counts; the long version covers whole days only.
     */
    public Double calculateDomesticDietFullAmount(double days, String currency);

    /**
     * Deductions are calculated against the given fullDiet amount, using rules read from jsonConf.
     */
    public Double calculateDomesticDietDeductions(BusinessTripQuantities tripQuantities, double fullDiet, String currency, JsonConf jsonConf);

}
