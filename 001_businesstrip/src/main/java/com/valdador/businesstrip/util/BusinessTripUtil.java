/*
 * Helpers for mileage allowance on a trip's route segments, driven by the date-dependent JSON
 * config. A segment counts only when its transport mode is in the config's kilometrowkaDla list.
 * The per-vehicle rate comes from the first kilometrowka row whose name matches
 * case-insensitively, and is 0.0 when no row matches.
 */
package com.valdador.businesstrip.util;

import com.valdador.businesstrip.config.Configuration;
import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.database.model.BusinessTripRoute;
import com.valdador.businesstrip.exception.DMException;
import com.valdador.businesstrip.settlement.SettlementCountry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusinessTripUtil {

	private static final Logger log = LoggerFactory.getLogger(BusinessTripUtil.class);

	public static List<RouteCostDetails> getRoutesCostDetails(Set<BusinessTripRoute> routes, String vehicleType,
	                                                          String delegationNr) throws DMException {
        List<RouteCostDetails> routesCostDetails = new ArrayList<>();

        // Each segment uses the config valid on its own arrival date, so segments on different
        // dates may get different rate tables. Output order follows the set's iteration order.
        for (BusinessTripRoute route : routes) {
            JsonConf configForRoute = Configuration
                    .getJsonConfigForDate(delegationNr, route.getPrzyjazd_data());
            if (configForRoute.getKilometrowkaDla()
                    .contains(route.getSrodek_transportu())) {
                double rate = 0.0;
                for (List<String> vehicleRate : configForRoute.getKilometrowka()) {
                    if (vehicleRate.get(Configuration.kilometrowka_idx_name).equalsIgnoreCase(vehicleType)) {
                        rate = Tools.walidacjaDouble(vehicleRate.get(Configuration.kilometrowka_idx_stawka), "Niepoprawna wartość stawki kilometrówki.");
                        break;
                    }
                }

                RouteCostDetails routeCostDetails = new RouteCostDetails(route.getKm(), rate);
                routesCostDetails.add(routeCostDetails);
            }
        }
        return routesCostDetails;
    }

	public static double obliczIloscKmPrzejechanychWlasnymPojazdem(Set<BusinessTripRoute> trasa, String finishDelegationDate, String delegationNr) {
		// Kilometres are summed as whole metres in a long. For example, 12.3456 km rounds to 12346
		// m, and 12346 / 1000.0 gives 12.346 km.
		long kmy = 0;
		for (BusinessTripRoute odcinek : trasa) {
			// Unlike getRoutesCostDetails, every segment here is checked against the config for
			// the trip's finish date.
			if(Configuration.getJsonConfigForDate(delegationNr, finishDelegationDate).getKilometrowkaDla().contains(odcinek.getSrodek_transportu())) {
				kmy = kmy + Math.round((odcinek.getKm() * 1000));
			}
		}
		return kmy / 1000.0;
	}

	public static double getStawkaKilometrowkiDlaPojazdu(String sr_lokomocji, String finishDelegationDate,
			SettlementCountry settlementCountry) throws DMException {
		double stawka = 0.0;
		// The config is chosen by settlement country, not by trip number, and no matching vehicle
		// name leaves the rate at 0.0.
		for(List<String> kilometrowka : Configuration.getJsonConfigForDate(settlementCountry, finishDelegationDate).getKilometrowka()) {
			if(kilometrowka.get(Configuration.kilometrowka_idx_name).equalsIgnoreCase(sr_lokomocji)) {
				stawka = Tools.walidacjaDouble(kilometrowka.get(Configuration.kilometrowka_idx_stawka),
						"Niepoprawna wartość stawki kilometrówki.");
				break;
			}
		}
		return stawka;
	}
	
	public static boolean sprawdzCzyPojazdKilometrowkaNaTrasie(Set<BusinessTripRoute> trasa, String finishDelegationDate,
			String delegationNr) {
		// Returns true at the first eligible segment, and an empty route gives false.
		for(BusinessTripRoute odcinek : trasa) {
			if(Configuration.getJsonConfigForDate(delegationNr, finishDelegationDate).getKilometrowkaDla().contains(odcinek.getSrodek_transportu())) {
				return true;
			}
		}
		return false;
	}

}
