/*
 * Settles a trip that crosses borders. Exchange rates for the trip's currencies are fetched once,
 * from a configured data source or from getLastNbpExchanges depending on the action configuration,
 * and the route is split into minutes per country. Each foreign quantities entry gets a diet and
 * flat allowances in its own currency, converted at the mid rate and summed into trip totals. The
 * domestic entry instead goes through the inherited domestic rules. Expenses are then converted
 * one by one at the trip rate or at a rate from the day before the expense.
 */
package com.valdador.businesstrip.settlement.poland;

import com.valdador.businesstrip.config.Configuration;
import com.valdador.businesstrip.config.data.ActionConf;
import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.businesstrip.database.model.BusinessTripQuantities;
import com.valdador.businesstrip.dto.RateDto;
import com.valdador.businesstrip.exception.DMException;
import com.valdador.businesstrip.settlement.SettlementCountry;
import com.valdador.businesstrip.settlement.TripTimeCalculator;
import com.valdador.businesstrip.util.Exchange;
import com.valdador.businesstrip.util.ExchangeRateSource;
import com.valdador.businesstrip.util.Tools;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("polandForeignSettlementService")
public class PolandForeignSettlementServiceImpl extends PolandAbstractSettlementService {

	private static final Logger log = LoggerFactory.getLogger(PolandForeignSettlementServiceImpl.class);
	
	@Override
	public void calculate(BusinessTrip businessTrip, String currencyExchangeDate) throws Exception {
		JsonConf config = Configuration.getJsonConfigForDate(SettlementCountry.POLAND, businessTrip.getData_powrotu());
		ActionConf actionConfig = Configuration.getActionConf(businessTrip.getNr_delegacji());
		// Blank country names are dropped here and skipped again in the settlement loop, so they
		// never enter minute splitting or rate lookup.
		Set<String> destinationCountries = businessTrip.getIlosci().stream().filter(c -> StringUtils.isNotBlank(c.getKraj())).map(c -> c.getKraj()).collect(Collectors.toSet());
		Set<String> currencyNames = Exchange.getCurrencyNamesForTrip(businessTrip, config);
		String exchangeRateSource = actionConfig.getExchangeSettings().getExchangeRateSource();
		HashMap<String, RateDto> exchangeRates;
		// Rates are picked by the currency exchange date, not the return date. Both branches give
		// a map that is later looked up by the currency name from the config table.
		if(ExchangeRateSource.DATA_SOURCE.name().equals(exchangeRateSource)) {
			String dataSourceId = actionConfig.getExchangeSettings().getExchangeRateDataSourceId();
			exchangeRates =  exchangeService.getRateFromDataSource(dataSourceId, getDataSourceInputParameters(businessTrip.getNr_delegacji()), currencyNames, parseDate(currencyExchangeDate));
		}
		else {
			exchangeRates =  exchangeService.getLastNbpExchanges(currencyNames, parseDate(currencyExchangeDate), config.getCurrencyName());
		}
		// Each country maps to a list of minute segments. The lists are summed for per-country
		// totals, and the domestic list is also priced segment by segment further down.
		Map<String, List<Long>> minutesInCountries = TripTimeCalculator.calculateMinutesForeignDelegation(businessTrip.getTrasa(), destinationCountries, businessTrip.getData_powrotu(), config);
		// Only logs: a country in the split that is not a destination is reported here but still
		// lands in kraje_minuty at the end.
		for(String country : minutesInCountries.keySet()) {
			if(!destinationCountries.contains(country)) {
				log.debug("UWAGA ZOSTAL ROZLICZONY KRAJ KTORY NIE JEST DOCELOWYM. KRAJ " + country);
			}
			log.debug("Kraj = " + country + ", ilosc minut = " + minutesInCountries.get(country).stream().mapToLong(l -> l).sum());
		}
		
		long minutesInDelegation     = 0;
		double foreignDiet 			 = 0;
		double foreignPublicTransport = 0;
		double foreignAccommodation  = 0;
		double foreignCommutingToStation  = 0;
		for(BusinessTripQuantities destinationCountry : businessTrip.getIlosci()) {
			final String countryName = destinationCountry.getKraj();
			if(StringUtils.isBlank(countryName)) {
				continue;
			}
			log.debug("Rozliczenia kraju " + countryName);
			List<Long> minutes = minutesInCountries.get(countryName);
			// A destination the route never reached settles with zero minutes instead of failing
			// on a missing list.
			if(CollectionUtils.isEmpty(minutes)) {
				minutes = Arrays.asList(0L);
			}
			Long minutesInCountry = minutes.stream().mapToLong(l -> l).sum(); 
			destinationCountry.setMinuty_w_delegacji(minutesInCountry);
			minutesInDelegation   += minutesInCountry;
			
			final Boolean distanceForDietExceeded = businessTrip.getCzy_przekroczono_dystans_dla_diety();
			log.debug("Rozliczenie diety dla kraju " + countryName + " ilosc minut " + minutes);
			
			// Any country other than the configured domestic name is foreign. Its config entry is
			// an array read as currency name at index 0, daily diet rate at 1 and accommodation
			// rate at 2.
			if(!config.getDomesticCountryName().equalsIgnoreCase(countryName) ) {
				String currencyName = config.getZagranica().getDieta().get(countryName)[0];
				// A currency without a fetched rate stops the whole settlement with a DMException
				// before this country's currency fields are stored.
				if(exchangeRates.get(currencyName) == null) {
					throw new DMException("Brak kursu potrzebnego do rozliczenia waluty " + currencyName);
				}
				RateDto exchangeRate = exchangeRates.get(currencyName);
				log.debug("Rozliczenie kraju zagranicznego, nazwa waluty: " + currencyName + " kurs walutowy: " +exchangeRate.getMid());
				destinationCountry.setWaluta(currencyName);
				destinationCountry.setKurs_walutowy(exchangeRate.getMid());
				destinationCountry.setData_kursu(exchangeRate.getEffectiveDate());
				double dietRateInCurrency = Tools.round2(Tools.parseDouble(config.getZagranica().getDieta().get(countryName)[1]));
				destinationCountry.setStawka_diety(dietRateInCurrency);
				log.debug("Stawka diety zagranicznej dla kraju " + countryName + " stawka = " + dietRateInCurrency);
				double foreignDietFullReward = 0;
				if(distanceForDietExceeded == null || distanceForDietExceeded) {
					foreignDietFullReward = calculateForeignCountryFullAmount(destinationCountry, minutesInCountry, dietRateInCurrency, config.getDomesticCountryName());
				}
				destinationCountry.setTripFullReward(Tools.round2(foreignDietFullReward));
				double foreignDietRewardDeductions = calculateForeignCountryDeductions(config, destinationCountry, foreignDietFullReward, dietRateInCurrency); 
				destinationCountry.setTripRewardDeductions(Tools.round2(foreignDietRewardDeductions));
				double foreignDietInCurrency = calculateDiet(destinationCountry, foreignDietFullReward, foreignDietRewardDeductions, dietRateInCurrency);
				// Each foreign country's amounts are converted separately. The three allowances
				// are rounded after conversion and before summing, so their totals are sums of
				// rounded per-country amounts.
				foreignDiet += Tools.convertCurrency(foreignDietInCurrency, exchangeRate.getMid());
				log.debug("Dieta w walucie " + foreignDietInCurrency + ", dieta w pln " + foreignDiet);
				double accommodationRate = Tools.parseDouble(config.getZagranica().getDieta().get(countryName)[2]);
				double accommodationAllowanceInCurrency = calculateForeignAccommodationAllowance(destinationCountry.getNiezapewnione_noclegi(), accommodationRate);
				destinationCountry.setRyczalt_noclegi(accommodationAllowanceInCurrency);
				foreignAccommodation += Tools.round2(Tools.convertCurrency(accommodationAllowanceInCurrency, exchangeRate.getMid()));
				double publicTransportAllowanceInCurrency = calculateForeignPublicTransportAllowance(destinationCountry.getNiezapewnione_doby_komunikacji_miejskiej(), dietRateInCurrency);
				destinationCountry.setRyczalt_doby_kom_miejskiej(publicTransportAllowanceInCurrency);
				foreignPublicTransport += Tools.round2(Tools.convertCurrency(publicTransportAllowanceInCurrency, exchangeRate.getMid()));
				double commutingToStationAllowanceInCurrency = calculateForeignCommutingToStationAllowance(destinationCountry.getNiezapewnione_przejazdy_do_z_dworca(), dietRateInCurrency);
				destinationCountry.setRyczalt_przejazdy_do_z_dworca(commutingToStationAllowanceInCurrency);
				foreignCommutingToStation += Tools.round2(Tools.convertCurrency(commutingToStationAllowanceInCurrency, exchangeRate.getMid()));
				continue;
			}
			
			final double dietRate = config.getKraj().getDieta();
			destinationCountry.setStawka_diety(dietRate);
			double tripFullReward = 0;
			if(distanceForDietExceeded == null || distanceForDietExceeded) {
				// Each minute segment is priced separately with the domestic day rules and the
				// amounts are added. Two 400-minute segments therefore earn nothing, while one
				// 800-minute stretch would earn a full rate.
				tripFullReward = minutes.stream().mapToDouble(time -> calculateDomesticDietFullAmount(time.longValue(), businessTrip.getData_powrotu())).sum();
			}
			double tripRewardDeductions = calculateDomesticDietDeductions(destinationCountry, tripFullReward, businessTrip.getData_powrotu(), config);
			double diet = calculateDiet(destinationCountry, tripFullReward, tripRewardDeductions, dietRate);
			log.debug("Dieta krajowa " + diet + " stawka " + dietRate);
			// Trip-level domestic fields are overwritten by each domestic entry, so when there are
			// several the last one stands.
			businessTrip.setDieta_kraj(Tools.round2(diet));
			destinationCountry.setTripFullReward(Tools.round2(tripFullReward));
			destinationCountry.setTripRewardDeductions(Tools.round2(tripRewardDeductions));
			String waluta = config.getCurrencyName();
			if(StringUtils.isBlank(waluta)){
				waluta = config.getNazwaPolskiejWaluty();
			}
			destinationCountry.setWaluta(waluta);
			double publicTransportAllowance = calculateDomesticPublicTransportAllowance(destinationCountry, businessTrip.getData_powrotu());
			destinationCountry.setRyczalt_doby_kom_miejskiej(publicTransportAllowance);
			double accommodationAllowance = calculateDomesticAccommodationAllowance(destinationCountry, businessTrip.getData_powrotu());
			destinationCountry.setRyczalt_noclegi(accommodationAllowance);
			businessTrip.setRyczalt_srodki_miejskie_kraj(Tools.round2(publicTransportAllowance));
			businessTrip.setRyczalt_noclegi_kraj(Tools.round2(accommodationAllowance));
		}
		
		log.debug("Obliczona dieta zagraniczna = " + foreignDiet + " dieta krajowa " + businessTrip.getDieta_kraj());
		log.debug("Ryczalt srodki miejskie " + foreignPublicTransport + "  ryczalt za noclegi " + foreignAccommodation + " ryczalt za dojazdy do z dworca " + foreignCommutingToStation);
		final double kilometrageAllowance = calculateKilometrageAllowance(businessTrip);
		
		
		businessTrip.setMinuty_w_delegacji(minutesInDelegation);
		// Stores the summed minutes of every country in the split, including countries that are
		// not destinations.
		businessTrip.setKraje_minuty(minutesInCountries.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream().mapToLong(Long::longValue).sum())));
		businessTrip.setDieta_zagranica(Tools.round2(foreignDiet));
		businessTrip.setRyczalt_noclegi_zagranica(Tools.round2(foreignAccommodation));
		businessTrip.setRyczalt_srodki_miejskie_zagranica(Tools.round2(foreignPublicTransport));
		businessTrip.setRyczalt_za_przejazdy_do_z_dworca(Tools.round2(foreignCommutingToStation));
		businessTrip.setKilometrowka(Tools.round2(kilometrageAllowance));
		
		double sumOfSpendings = businessTrip.getWydatki().stream().mapToDouble(s -> {
			// A case-insensitive match on "PLN" takes the cost as already converted at rate 1.0;
			// any other currency needs a rate.
			if(s.getWaluta().equalsIgnoreCase("PLN")) {
				s.setKurs(1.0);
				s.setKoszt_pln(s.getKoszt());
			}
			else {
				Double exchangeRate;
				// With rateFromDayBefore set, the rate is fetched again from the trip's source for
				// the day before the expense's own date. Otherwise the rate fetched for the trip's
				// exchange date is reused.
				if(s.getRateFromDayBefore() != null && s.getRateFromDayBefore()) {
					if(ExchangeRateSource.DATA_SOURCE.name().equals(exchangeRateSource)) {
						String dataSourceId = Configuration.getActionConf(businessTrip.getNr_delegacji()).getExchangeSettings().getExchangeRateDataSourceId();
						exchangeRate =  exchangeService.getRateFromDataSource(dataSourceId, getDataSourceInputParameters(businessTrip.getNr_delegacji()), currencyNames, parseDate(s.getData()).minusDays(1)).get(s.getWaluta()).getMid();
					}
					else {
						try {								
							HashMap<String, RateDto> rates =  exchangeService.getLastNbpExchanges(currencyNames, parseDate(s.getData()).minusDays(1), config.getCurrencyName());
							if(rates == null || rates.isEmpty()) {
								throw new DMException("Brak kursu potrzebnego do rozliczenia");
							}
							exchangeRate =  rates.get(s.getWaluta()).getMid();
						} catch (Exception e) {
							throw new RuntimeException(e.getMessage());
						}
					}
				}
				else {
					exchangeRate = exchangeRates.get(s.getWaluta()).getMid();
				}
				s.setKurs(exchangeRate);
				s.setKoszt_pln(Tools.convertCurrency(s.getKoszt(), exchangeRate));
			}
			return s.getKoszt_pln();
		}).sum();
		businessTrip.setSuma_wydatki(Tools.round2(sumOfSpendings));
	}
	
	// Accepts dates with a two-digit year, falling back to a four-digit year
	private static LocalDate parseDate(String date) {
		// The first pattern's year field takes exactly two digits, so a four-digit year throws
		// here and is parsed by the second pattern. A value matching neither pattern throws from
		// the fallback.
		try {
			return LocalDate.parse(date, DateTimeFormatter.ofPattern("yy-MM-dd"));
		} catch (Exception e) {
			return LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		}
	}
	
	private Double calculateForeignCountryFullAmount(BusinessTripQuantities targetCountry, long countryTripMinutes, double rate, String domesticCountryName) throws DMException {
		// Keeps the domestic country out of the foreign rules. The caller reaches this only for
		// non-domestic names, so the exception marks a caller that breaks that rule.
		if(domesticCountryName.equalsIgnoreCase(targetCountry.getKraj())) {
			throw new DMException(domesticCountryName + " nie jest rozliczana tak samo jak delegacja zagraniczna.");
		}
		return calculateForeignDietAmount(countryTripMinutes, rate);
	}
	
	private Double calculateForeignCountryDeductions(JsonConf config, BusinessTripQuantities bt, double tripFullReward, double dietRate) {
		double deductions = 0.0;
		// When Tools.isTak reports all-day meals, the deduction is the full reward times one minus
		// the configured fraction, rounded to cents. Example: a full reward of 100 with fraction
		// 0.25 gives 75.
		if(Tools.isTak(bt.getCalodobowe_wyzywienie())) {
			log.debug("Pracodawaca zapewnił całodobowe wyzywyenie dla kraju " + bt);
			Double wysokosc_diety_gdy_zapewniony_posilek = config.getZagranica().getWysokosc_diety_gdy_pracodawca_zapewnil_posilek();
			deductions = Math.round(tripFullReward * (1.0 - wysokosc_diety_gdy_zapewniony_posilek) * 100.0) / 100.0;
		} else {
			log.debug("Standardowe odliczenie ilości zapewnionych posiłków dla kraju " + bt);
			// Otherwise each provided breakfast, dinner and supper removes a configured percentage
			// of the daily rate, rounded per meal. The percentages default to 15, 30 and 30 when
			// the config leaves them null. Example at rate 50: two breakfasts remove 15 and one
			// dinner removes 15, so 30 in all.
			Integer percentageReductionForBreakfast = config.getZagranica().getProcentowe_zmniejszenie_diety_za_zapewnione_sniadanie();
			if (percentageReductionForBreakfast == null) percentageReductionForBreakfast = 15;
			deductions = (bt.getZapewnione_sniadania() * Tools.round2(percentageReductionForBreakfast / 100.0 * dietRate));
			Integer percentageReductionForDinner = config.getZagranica().getProcentowe_zmniejszenie_diety_za_zapewniony_obiad();
			if (percentageReductionForDinner == null) percentageReductionForDinner = 30;
			deductions += bt.getZapewnione_obiady() * Tools.round2(percentageReductionForDinner / 100.0 * dietRate);
			Integer percentageReductionForSupper    = config.getZagranica().getProcentowe_zmniejszenie_diety_za_zapewniona_kolacje();
			if(percentageReductionForSupper == null) percentageReductionForSupper = 30;
			deductions += bt.getZapewnione_kolacje() * Tools.round2(percentageReductionForSupper  / 100.0 * dietRate);
		}
		return deductions;
	}
	
	/**
	 * Pays rate for each full 1440-minute day, then for the remainder a third up to 480 minutes, a
	 * half up to 720 and a full rate above, even with no full day. The total is rounded. Example
	 * at rate 60: 1740 minutes is one day plus 300, giving 80.
	 */
	private double calculateForeignDietAmount(long minutes, double rate) {
		final long allDays = minutes / 1440;
		final long remainingMinutes = minutes % 1440;
		
		double diet = allDays * rate;
		if((remainingMinutes > 0) && (remainingMinutes <= 480)) {
			diet += Tools.round2(rate/3);
		} else if((remainingMinutes > 480) && (remainingMinutes <= 720)){
			diet += Tools.round2(rate/2);
		} else if(remainingMinutes > 720) {
			diet += rate;
		}
		
		return Tools.round2(diet);
	}
	
	/**
	 * Each day without provided public transport earns a tenth of the daily diet rate; for
	 * example, 3 days at 50 give 15.
	 */
	private double calculateForeignPublicTransportAllowance(int nonProvidedDays, double rate) {
		double amount = nonProvidedDays * 0.1 * rate;
		return Tools.round2(amount);
	}

	/**
	 * Each night without provided accommodation earns a quarter of the configured accommodation
	 * rate; for example, 2 nights at 120 give 60.
	 */
	private double calculateForeignAccommodationAllowance(int nonProvidedAccommodations, double limit) {
		double amount = nonProvidedAccommodations * limit * 0.25;
		return Tools.round2(amount);
	}
	
	/**
	 * Each commute not provided earns the full daily diet rate. The count is a Double, so a
	 * fractional count scales the amount proportionally.
	 */
	private double calculateForeignCommutingToStationAllowance(Double nonProvidedCommuting, double rate) {
		double amount = nonProvidedCommuting * rate;
		return Tools.round2(amount);
	}
}
