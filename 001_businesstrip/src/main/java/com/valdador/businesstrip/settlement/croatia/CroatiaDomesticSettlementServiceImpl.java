/*
 * Settles a domestic Croatian trip: the price-list config is picked by the return date, the
 * route's minutes are turned into a diet count, and diet, kilometrage, rate, deductions and
 * currency are written onto the trip and onto the first quantities entry whose country matches the
 * configured domestic name. Expenses are then summed at a fixed rate of 1.0.
 */
package com.valdador.businesstrip.settlement.croatia;

import com.valdador.businesstrip.config.Configuration;
import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.businesstrip.database.model.BusinessTripQuantities;
import com.valdador.businesstrip.exception.DMException;
import com.valdador.businesstrip.settlement.SettlementCountry;
import com.valdador.businesstrip.settlement.TripTimeCalculator;
import com.valdador.businesstrip.util.Tools;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("croatiaDomesticSettlementService")
public class CroatiaDomesticSettlementServiceImpl extends CroatiaAbstractSettlementService {
    private static final Logger log = LoggerFactory.getLogger(CroatiaDomesticSettlementServiceImpl.class);

    @Override
    public void calculate(BusinessTrip businessTrip, String currencyExchangeDate) throws DMException {
        /* wyliczyc liczbę minut
         * wyliczyć diety
         * */

        JsonConf jsonConfInPriceListVersionUsedInTime = Configuration.getJsonConfigForDate(SettlementCountry.CROATIA, businessTrip.getData_powrotu());
        // Minutes become diets by the inherited rule of full 1440-minute days plus half a diet for
        // a remainder over 480 up to 720, or one diet above 720; e.g. 2000 minutes is 1 day with
        // 560 left, giving 1.5.
        long minutesInDelegation = TripTimeCalculator.calculateMinutesDomesticDelegation(businessTrip.getTrasa());
        double allDietCount = calculateDietCountFromMinutes(minutesInDelegation);

        double dietRate = jsonConfInPriceListVersionUsedInTime.getKraj().getDieta();

        double kilometrageAllowance = calculateKilometrageAllowance(businessTrip);

        Boolean distanceForDietExceeded = businessTrip.getCzy_przekroczono_dystans_dla_diety();
        for (BusinessTripQuantities businessTripQuantities : businessTrip.getIlosci()) {
            if (!jsonConfInPriceListVersionUsedInTime.getDomesticCountryName().equalsIgnoreCase(businessTripQuantities.getKraj())) {
                // pozycji innej niż kraj krajowy nie rozliczamy
                continue;
            }
            double tripFullReward = 0;
            // A null flag counts as exceeded, so the full amount is only skipped, leaving 0, when
            // the flag is explicitly false.
            if (distanceForDietExceeded == null || distanceForDietExceeded) {
                tripFullReward = calculateDomesticDietFullAmount(allDietCount, businessTrip.getData_powrotu());
            }
            // Deductions and the final diet are still computed when the full reward is 0.
            double tripRewardDeductions = calculateDomesticDietDeductions(businessTripQuantities, tripFullReward, businessTrip.getData_powrotu(), jsonConfInPriceListVersionUsedInTime);
            double diet = calculateDiet(businessTripQuantities, tripFullReward, tripRewardDeductions, dietRate);
            // Trip-level totals are set only inside the loop, so if no entry matches the domestic
            // country the trip's diet, kilometrage and minutes stay unchanged.
            businessTrip.setMinuty_w_delegacji(minutesInDelegation);
            businessTrip.setDieta_kraj(Tools.round2(diet));
            businessTrip.setKilometrowka(Tools.round2(kilometrageAllowance));
            businessTripQuantities.setStawka_diety(dietRate);
            businessTripQuantities.setTripRewardDeductions(Tools.round2(tripRewardDeductions));
            businessTripQuantities.setTripFullReward(Tools.round2(tripFullReward));
            businessTripQuantities.setMinuty_w_delegacji(minutesInDelegation);

            String waluta = jsonConfInPriceListVersionUsedInTime.getCurrencyName();
            // A blank primary currency name falls back to the second configured name.
            if (StringUtils.isBlank(waluta)) {
                waluta = jsonConfInPriceListVersionUsedInTime.getNazwaPolskiejWaluty();
            }

            businessTripQuantities.setWaluta(waluta);
            // Only the first matching entry is settled; later entries for the same country are
            // left untouched.
            break;
        }

        // Each expense is rewritten with rate 1.0 and a converted cost equal to its cost, so the
        // total is the plain sum of costs.
        double sumOfSpendings = businessTrip.getWydatki().stream().mapToDouble(s -> {
            s.setKurs(1.0);
            s.setKoszt_pln(s.getKoszt());
            return s.getKoszt_pln();
        }).sum();

        businessTrip.setSuma_wydatki(Tools.round2(sumOfSpendings));
    }

}
