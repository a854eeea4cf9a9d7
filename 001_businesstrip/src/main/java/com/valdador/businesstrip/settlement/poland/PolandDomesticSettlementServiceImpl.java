/*
 * Settles a domestic trip by taking total minutes from the route and pricing the diet, deductions
 * and flat allowances. It does this only for the first quantities entry whose country matches the
 * configured domestic name, then writes the rounded results onto both the trip and that entry.
 * Expenses are summed afterwards at a fixed rate of 1.0, so each cost is taken as already being in
 * the settlement currency.
 */
package com.valdador.businesstrip.settlement.poland;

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

@Service("polandDomesticSettlementService")
public class PolandDomesticSettlementServiceImpl extends PolandAbstractSettlementService {

	private static final Logger log = LoggerFactory.getLogger(PolandDomesticSettlementServiceImpl.class);
		
	@Override
	public void calculate(BusinessTrip businessTrip, String exchangeDate) throws DMException {
		JsonConf config = Configuration.getJsonConfigForDate(SettlementCountry.POLAND, businessTrip.getData_powrotu());
		final long minutesInDelegation = TripTimeCalculator.calculateMinutesDomesticDelegation(businessTrip.getTrasa());
		final double dietRate 		   = config.getKraj().getDieta();
		// Computed here but stored only inside the loop. A trip with no entry matching the
		// domestic name therefore gets no kilometrage, minutes, diet or allowances written.
		final double kilometrageAllowance = calculateKilometrageAllowance(businessTrip);
		final Boolean distanceForDietExceeded = businessTrip.getCzy_przekroczono_dystans_dla_diety();
		for(BusinessTripQuantities country : businessTrip.getIlosci()) {
			if(!config.getDomesticCountryName().equalsIgnoreCase(country.getKraj())) {
				continue;
			}
			
			double tripFullReward = 0;
			// A null flag counts as exceeded, so the diet is paid unless the flag is explicitly
			// false. When it is false the full reward stays 0 and the deductions and diet are
			// worked out from that.
			if(distanceForDietExceeded == null || distanceForDietExceeded) {
				tripFullReward = calculateDomesticDietFullAmount(minutesInDelegation, businessTrip.getData_powrotu());
			}
			double tripRewardDeductions = calculateDomesticDietDeductions(country, tripFullReward, businessTrip.getData_powrotu(), config);
			double diet = calculateDiet(country, tripFullReward, tripRewardDeductions, dietRate);
			
			double publicTransport = calculateDomesticPublicTransportAllowance(country, businessTrip.getData_powrotu());
			double accommodation = calculateDomesticAccommodationAllowance(country, businessTrip.getData_powrotu());
			
			log.debug("Obliczona dieta = " + diet + " ryczalt srodki miejskie " + publicTransport + "  ryczalt za noclegi " + accommodation);
			
			businessTrip.setMinuty_w_delegacji(minutesInDelegation);
			businessTrip.setDieta_kraj(Tools.round2(diet));
			businessTrip.setRyczalt_srodki_miejskie_kraj(Tools.round2(publicTransport));
			businessTrip.setRyczalt_noclegi_kraj(Tools.round2(accommodation));
			businessTrip.setKilometrowka(Tools.round2(kilometrageAllowance));
			
			country.setStawka_diety(dietRate);
			country.setTripRewardDeductions(Tools.round2(tripRewardDeductions));
			country.setTripFullReward(Tools.round2(tripFullReward));
			country.setMinuty_w_delegacji(minutesInDelegation);
			String waluta = config.getCurrencyName();
			if(StringUtils.isBlank(waluta)){
				waluta = config.getNazwaPolskiejWaluty();
			}
			country.setWaluta(waluta);
			country.setRyczalt_doby_kom_miejskiej(Tools.round2(publicTransport));
			country.setRyczalt_noclegi(Tools.round2(accommodation));
			
			// Only the first matching entry is settled; any later entries with the same country
			// name are left untouched.
			break;
		}
		
		// Each expense is changed in place: its rate becomes 1.0 and koszt_pln is copied from
		// koszt. The sum of those copies is rounded into suma_wydatki.
		double sumOfSpendings = businessTrip.getWydatki().stream().mapToDouble(s -> {
			s.setKurs(1.0);
			s.setKoszt_pln(s.getKoszt());
			return s.getKoszt_pln();
		}).sum();
		businessTrip.setSuma_wydatki(Tools.round2(sumOfSpendings));
	}
	
}
