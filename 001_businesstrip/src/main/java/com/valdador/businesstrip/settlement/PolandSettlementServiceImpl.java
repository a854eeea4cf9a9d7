/*
 * Settles a trip kept inside Poland. The route's minutes, the domestic diet rate from the
 * configuration for the return date, and the kilometrage are computed once. The first quantity
 * entry named polska, in any case, then receives the diet, deductions and lump sums, which are
 * also copied onto the trip. When no such entry exists, the trip's domestic fields, minutes and
 * kilometrage are left untouched, while expenses are still summed.
 */
package com.valdador.businesstrip.settlement;

import com.valdador.businesstrip.config.Configuration;
import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.businesstrip.database.model.BusinessTripQuantities;
import com.valdador.businesstrip.exception.DMException;
import com.valdador.businesstrip.util.Tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("polandSettlementService")
public class PolandSettlementServiceImpl extends AbstractSettlementService {

    private static final Logger log = LoggerFactory.getLogger(PolandSettlementServiceImpl.class);

    @Override
    public void calculate(BusinessTrip businessTrip, String exchangeDate) throws DMException {
        JsonConf config = Configuration.getJsonConfigForDate(businessTrip.getData_powrotu());
        // Time is one total for the whole route, and that total is priced as a single period
        // rather than per span.
        long minutesInDelegation = TripTimeCalculator.calculateMinutesPolandDelegation(businessTrip.getTrasa());
        double dietRate = config.getKraj().getDieta();
        double kilometrageAllowance = calculateKilometrageAllowance(businessTrip);

        // The break after the first match means later entries named polska are ignored.
        for (BusinessTripQuantities k : businessTrip.getIlosci()) {
            if (!k.getKraj().equalsIgnoreCase("polska")) {
                continue;
            }
            double tripFullReward = calculatePolandDietFullAmount(minutesInDelegation, businessTrip.getData_powrotu());

            double tripRewardDeductions = calculatePolandDietDeductions(k, tripFullReward, businessTrip.getData_powrotu());

            double diet = calculateDiet(k, tripFullReward, tripRewardDeductions, dietRate);

            double publicTransport = calculatePolandPublicTransportAllowance(k, businessTrip.getData_powrotu());

            double accommodation = calculatePolandAccommodationAllowance(k, businessTrip.getData_powrotu());

            log.debug("Obliczona dieta = " + diet + " ryczalt srodki miejskie " + publicTransport + "  ryczalt za noclegi " + accommodation);

            businessTrip.setMinuty_w_delegacji(minutesInDelegation);
            businessTrip.setDieta_kraj(Tools.round2(diet));
            businessTrip.setRyczalt_srodki_miejskie_kraj(Tools.round2(publicTransport));
            businessTrip.setRyczalt_noclegi_kraj(Tools.round2(accommodation));
            businessTrip.setKilometrowka(Tools.round2(kilometrageAllowance));

            k.setStawka_diety(dietRate);
            k.setTripRewardDeductions(Tools.round2(tripRewardDeductions));
            k.setTripFullReward(Tools.round2(tripFullReward));
            k.setMinuty_w_delegacji(minutesInDelegation);
            k.setWaluta(config.getNazwaPolskiejWaluty());
            k.setRyczalt_doby_kom_miejskiej(Tools.round2(publicTransport));
            k.setRyczalt_noclegi(Tools.round2(accommodation));

            break;
        }

        // Every expense is taken at rate 1, with its cost copied as its PLN cost whatever currency
        // it names, and the sum is stored on the trip.
        double sumOfSpendings = businessTrip.getWydatki().stream().mapToDouble(s -> {
            s.setKurs(1.);
            s.setKoszt_pln(s.getKoszt());
            return s.getKoszt_pln();
        }).sum();
        businessTrip.setSuma_wydatki(Tools.round2(sumOfSpendings));

    }

}
