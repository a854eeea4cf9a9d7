/*
 * Maps a submitted settlement form onto a persistent business-trip entity and returns the same
 * entity, updated. settle runs one fixed pass. It picks an exchange-rate date when the trip is
 * foreign or has foreign-currency advances, then copies base data, vehicle data, comments, route,
 * quantities and spendings into the entity. Next it checks route times and route dates against the
 * form dates, optionally runs the subclass's calculate, and finally rebuilds the advances and
 * activity variables. Several steps read fields written by earlier ones (trip number, type, return
 * date), so the order of the calls matters. The remaining public methods compute the diet, the
 * domestic meal deductions and the mileage allowance from configuration values.
 */
package com.valdador.businesstrip.settlement;

import com.valdador.businesstrip.config.Configuration;
import com.valdador.businesstrip.config.data.ActionConf;
import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.businesstrip.database.model.BusinessTripActivityVariableValue;
import com.valdador.businesstrip.database.model.BusinessTripAdvance;
import com.valdador.businesstrip.database.model.BusinessTripQuantities;
import com.valdador.businesstrip.database.model.BusinessTripRoute;
import com.valdador.businesstrip.database.model.BusinessTripSpendings;
import com.valdador.businesstrip.dto.BaseDataDto;
import com.valdador.businesstrip.dto.BusinessTripDto;
import com.valdador.businesstrip.dto.QuantityDataDto;
import com.valdador.businesstrip.dto.RateDto;
import com.valdador.businesstrip.dto.RouteDto;
import com.valdador.businesstrip.dto.SpendingDto;
import com.valdador.businesstrip.dto.TransportDataDto;
import com.valdador.businesstrip.exception.DMException;
import com.valdador.businesstrip.util.BusinessTripUtil;
import com.valdador.businesstrip.util.Exchange;
import com.valdador.businesstrip.util.ExchangeRateSource;
import com.valdador.businesstrip.util.ExchangeService;
import com.valdador.businesstrip.util.RouteCostDetails;
import com.valdador.businesstrip.util.Tools;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("settlementService")
public abstract class AbstractSettlementService implements SettlementService {
	
	private static final Logger log = LoggerFactory.getLogger(AbstractSettlementService.class);
	/**
	 * Shared, static and non-final; FastDateFormat is thread-safe, and the same instance formats
	 * the form dates and parses the route dates in walidacjaDatTrasy, so all of them must use the
	 * yyyy-MM-dd layout.
	 */
	protected static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");
	
	@Autowired
	protected ExchangeService exchangeService;
	
	/**
	 * Subclass hook, called from settle only when the form's calculate flag is TAK, after route,
	 * quantities and spendings are in place; exchangeDate is an empty string when the trip is not
	 * foreign and no advance is in a foreign currency.
	 */
	protected abstract void calculate(BusinessTrip businessTrip, String exchangeDate) throws Exception;
	
	@Override
	public BusinessTrip settle(BusinessTrip businessTrip, BusinessTripDto dataToSettle, SettlementCountry settlementCountry) throws Exception {
		// Stays empty unless a rate date is needed; the empty value then reaches calculate and
		// addAdvances, where getExchanges does not parse it because the currency set is empty.
		String data_dla_kursow = "";
		// Computed before anything is copied, from the DTO's own return date and trip number,
		// because the entity fields are not filled yet at this point.
		Set<String> uniqueCurrencies = getUniqueNotDomesticCurrencies(dataToSettle);
		// jezeli delegacja poza granicami kraju albo waluta zaliczki obca wyznaczamy datę pobrania kursu
		if(dataToSettle.getType().equalsIgnoreCase("zagranica") || uniqueCurrencies.size() > 0) {
		    Date advanceDate = dataToSettle.getBaseData().getData_wydania_zaliczki();
		    // Exchange chooses the rate date from the trip, the advance issue date and the process
		    // identifiers; the date's parts are then joined with dashes into the text used for the
		    // rate lookup.
		    Date rateDate = Exchange.selectExchangeRateDate(businessTrip, advanceDate, dataToSettle.getProcessId(), dataToSettle.getActivityId(), dataToSettle.getBaseData().getNr_delegacji());
			String[] data_czesci = Tools.zmienDateNaString(rateDate);
			data_dla_kursow = data_czesci[0]+"-"+data_czesci[1]+"-"+data_czesci[2];
		}
		
		log.debug("data_dla_kursow: " + data_dla_kursow);
		
		// ustawienie podstawowego typu delegacji czy krajowa czy zagraniczna
		businessTrip.setTyp_delegacji(dataToSettle.getType());
		// dodawanie podstawowych danych do delegacji
		dodajPodstawowe(businessTrip, dataToSettle.getBaseData());
		// dodawanie danych ewidencji pojazdu
		dodajEwidencje(businessTrip, dataToSettle.getTransportData(), settlementCountry);
		// dodawanie uwag do rozliczenia delegacji
		dodajKomentarz(businessTrip, dataToSettle.getComments());
		// dodawanie tabeli trasy - polaczen komunikacyjnych
		dodajTrase(businessTrip, dataToSettle.getRouteData());
		// Runs right after the route is rebuilt, so a row that arrives before it departs stops the
		// settlement with DMException before quantities, spendings and advances are replaced.
		tripRoutesValidation(businessTrip);
		// dodawanie tabeli wartosci ilosciowych
		JsonConf config = Configuration.getJsonConfigForDate(businessTrip.getNr_delegacji(), businessTrip.getData_powrotu());
		dodajIlosciowe(businessTrip, dataToSettle.getQuantitiesData(), config.getDomesticCountryName());
		// dodawanie tabeli wydatkow
		dodajWydatki(businessTrip, dataToSettle, businessTrip.getNr_delegacji(), settlementCountry);
		// walidacja sprawdza na podstawie dat powrotu i wyjazdu zaplanowanych przez uzytkownika w trasie oraz dat powrotu zaplanowanych w formularzu czy przypadkiem nie ma dat w trasie mniejszych lub wiekszych od tych podanych w formularzu
		businessTrip.setDaty_zgodne_z_wnioskiem(walidacjaDatTrasy(businessTrip.getTrasa(), businessTrip.getData_odjazdu(), businessTrip.getData_powrotu()));
		// Calculation is optional: any other value of the flag, compared ignoring case, stores the
		// data without computing amounts.
		if (dataToSettle.getCalculate().equalsIgnoreCase("TAK")) { 
			log.debug("Obliczanie delegacji o numerze wniosku = " + businessTrip.getNr_delegacji());
			calculate(businessTrip, data_dla_kursow);
		}
		// Advances and variables are rebuilt after calculate, so calculate still sees the advances
		// and variables held from the previous save.
		addAdvances(businessTrip, dataToSettle, uniqueCurrencies, data_dla_kursow);
		addVariables(businessTrip, dataToSettle);
		return businessTrip;
	}
	
	/**
	 * Null or empty texts become empty strings, null dates become empty strings, and other dates
	 * are formatted as yyyy-MM-dd. Must run before any step that reads the trip number or return
	 * date.
	 */
	private void dodajPodstawowe(BusinessTrip businessTrip, BaseDataDto podstawowe) {
		businessTrip.setNr_delegacji(podstawowe.getNr_delegacji());
		businessTrip.setImie_nazwisko(podstawowe.getImie_nazwisko());
		String cel_delegacji = podstawowe.getCel_delegacji();
		businessTrip.setCel_delegacji(cel_delegacji != null && !cel_delegacji.equals("") ? cel_delegacji : "");
		businessTrip.setData_odjazdu(podstawowe.getData_odjazdu() == null ? "" : sdf.format(podstawowe.getData_odjazdu()));
		businessTrip.setData_powrotu(podstawowe.getData_powrotu() == null ? "" : sdf.format(podstawowe.getData_powrotu()));
		String miasto_docelowe = podstawowe.getMiasto_docelowe();
		businessTrip.setMiasto_docelowe(miasto_docelowe != null && !miasto_docelowe.equals("") ? miasto_docelowe : "");
		Date data_wydania_zaliczki = podstawowe.getData_wydania_zaliczki();
		businessTrip.setData_wydania_zaliczki(data_wydania_zaliczki == null ? "" : sdf.format(data_wydania_zaliczki));
		String kraje = podstawowe.getKraje_docelowe();
		businessTrip.setKraje_docelowe(kraje != null && !kraje.equals("") ? kraje : "");
		businessTrip.setCzy_przekroczono_dystans_dla_diety(podstawowe.getCzy_przekroczono_dystans_dla_diety());
		String srodek_transportu = podstawowe.getPodstawowy_srodek_transportu();
		businessTrip.setSrodek_transportu(srodek_transportu != null && !srodek_transportu.equals("") ? srodek_transportu : "");
	}
	
	/**
	 * Engine capacity is checked by Tools.walidacjaDouble with the message to use for a bad value;
	 * the per-kilometre rate depends on the means of transport and on the return date set by
	 * dodajPodstawowe.
	 */
	private void dodajEwidencje(BusinessTrip delegacja, TransportDataDto ewidencja_pojazdu, SettlementCountry settlementCountry) throws DMException {
		delegacja.setKoszty_paliwa(ewidencja_pojazdu.getKoszty_paliwa());
		delegacja.setSr_lokomocji(ewidencja_pojazdu.getSr_lokomocji());
		delegacja.setMarka_pojazdu(ewidencja_pojazdu.getMarka_pojazdu());
		delegacja.setNr_rejestracyjny(ewidencja_pojazdu.getNr_rejestracyjny());
		delegacja.setAdres_uzytkownika_pojazdu(ewidencja_pojazdu.getAdres_uzytkownika_pojazdu());
		delegacja.setPojemnosc_silnika(Tools.walidacjaDouble(ewidencja_pojazdu.getPojemnosc_silnika(), "Niepoprawna warto\u015b\u0107 pola pojemno\u015b\u0107 silnika."));
		delegacja.setStawka_za_1_km(BusinessTripUtil.getStawkaKilometrowkiDlaPojazdu(delegacja.getSr_lokomocji(), delegacja.getData_powrotu(), settlementCountry));
	}
	
	private void dodajKomentarz(BusinessTrip delegacja, String uwagi) throws DMException {
		delegacja.setUwagi(uwagi);
		
	}
	
	/**
	 * Rebuilds the route from scratch in the sorted set's order, so rows removed on the form
	 * disappear. Country and border fields depend only on the first row. For a domestic trip
	 * ('kraj') whose first row has a departure town, they are blanked on every row. Otherwise, if
	 * the first row has a departure country, each row's own values are copied. If neither holds,
	 * they are left unset.
	 */
	private BusinessTrip dodajTrase(BusinessTrip delegacja, SortedSet<RouteDto> trasa) throws DMException {
		int i = 0;
		String city = null, coutry = null;
		delegacja.getTrasa().clear();
		for(RouteDto path : trasa){
			if(i == 0){
				city = path.getWyjazd_miejscowosc();
				coutry = path.getWyjazd_kraj();
			}
			
			BusinessTripRoute businessTripRoute = new BusinessTripRoute();
			businessTripRoute.setLp(Tools.walidacjaInteger(path.getLp(), "Niepoprawna warto\u015bci pola lp."));
			businessTripRoute.setWyjazd_miejscowosc(path.getWyjazd_miejscowosc());
			businessTripRoute.setWyjazd_data(path.getWyjazd_data());
			businessTripRoute.setWyjazd_godzina(path.getWyjazd_godzina());
			businessTripRoute.setPrzyjazd_miejscowosc(path.getPrzyjazd_miejscowosc());
			businessTripRoute.setPrzyjazd_data(path.getPrzyjazd_data());
			businessTripRoute.setPrzyjazd_godzina(path.getPrzyjazd_godzina());
			businessTripRoute.setSrodek_transportu(path.getSrodek_transportu());
			businessTripRoute.setKm(Tools.walidacjaDouble(path.getKm(), "Niepoprawna warto\u015b\u0107 pola ilo\u015bci kilometr\u00f3w w tabeli trasy."));
			
			//z pierwszego wiersza trasy pobierana jest miejscowosc z ktorej wyjezdza uzytkownik do jakiej przyjezdza nie zawiera ona w tabeli nazwy kraju
			if ((delegacja.getTyp_delegacji()).equalsIgnoreCase("kraj") && city != null) {
				businessTripRoute.setWyjazd_kraj("");
				businessTripRoute.setPrzyjazd_kraj("");
				businessTripRoute.setData_przekroczenia_granicy("");
				businessTripRoute.setGodzina_przekroczenia_granicy("");
			} else if(coutry != null){
				businessTripRoute.setWyjazd_kraj(path.getWyjazd_kraj());
				businessTripRoute.setPrzyjazd_kraj(path.getPrzyjazd_kraj());
				businessTripRoute.setData_przekroczenia_granicy(path.getData_przekroczenia_granicy());
				businessTripRoute.setGodzina_przekroczenia_granicy(path.getGodzina_przekroczenia_granicy());
			}
			
			delegacja.getTrasa().add(businessTripRoute);
			i++;
		}
		return delegacja;
	}
	
	/**
	 * Each row's departure and arrival are parsed as yyyy-MM-dd HH:mm. An arrival strictly earlier
	 * than departure throws DMException naming the row's lp; equal times pass. Example: departure
	 * at 14:00 and arrival at 09:30 on the same day fails. Text not matching the pattern makes
	 * Joda throw IllegalArgumentException instead.
	 */
	private void tripRoutesValidation(BusinessTrip trip) throws DMException{
		if(trip.getTrasa().size() > 0){
			for (BusinessTripRoute route : trip.getTrasa()) {
				DateTime departureDate = DateTime.parse(route.getWyjazd_data() + " " +  route.getWyjazd_godzina(), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
				DateTime arrivalDate = DateTime.parse(route.getPrzyjazd_data()+ " "  +  route.getPrzyjazd_godzina(), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
				
				if(arrivalDate.isBefore(departureDate)){
					throw new DMException("Data wyjazdu jest wi\u0119ksza od daty przyjazdu w wierszu " + route.getLp());
				}
			}
		}
	}
	
	/**
	 * Rebuilds the quantity rows. A domestic trip may carry at most one row, otherwise
	 * DMException; with zero rows nothing is added. Domestic rows get a station-transfer count of
	 * 0.0 and the config's domestic country name, which calculateDomesticDietDeductions later
	 * compares against; foreign rows keep the submitted country and count.
	 */
	private BusinessTrip dodajIlosciowe(BusinessTrip delegacja, Set<QuantityDataDto> ilosciowe, String domesticCountryName) throws DMException{
		delegacja.getIlosci().clear();
		
		if( (delegacja.getTyp_delegacji()).equalsIgnoreCase("kraj") && ilosciowe.size() > 1)
			throw new DMException("Za du\u017co wierszy w tabeli z ilo\u015bciowymi danymi dla delegacji krajowej nr " + delegacja.getNr_delegacji());
		
		for(QuantityDataDto i : ilosciowe){
			BusinessTripQuantities new_ilosc = new BusinessTripQuantities();
			new_ilosc.setNiezapewnione_doby_komunikacji_miejskiej(Tools.walidacjaInteger(i.getNiezapewnione_doby_komunikacji_miejskiej(), "Niepoprawna warto\u015b\u0107 pola niezapewnionych d\u00f3b komunikacji miejskiej."));
			new_ilosc.setNiezapewnione_noclegi(Tools.walidacjaInteger(i.getNiezapewnione_noclegi(),"Niepoprawna warto\u015b\u0107 pola niezapewnionych nocleg\u00f3w." ));
			new_ilosc.setZapewnione_sniadania(Tools.walidacjaInteger(i.getZapewnione_sniadania(), "Niepoprawna warto\u015b\u0107 pola zapewnionych \u015bniada\u0144."));
			new_ilosc.setZapewnione_obiady(Tools.walidacjaInteger(i.getZapewnione_obiady(), "Niepoprawna warto\u015b\u0107 pola zapewnionych obiad\u00f3w."));
			new_ilosc.setZapewnione_kolacje(Tools.walidacjaInteger(i.getZapewnione_kolacje(), "Niepoprawna warto\u015b\u0107 pola zapewnionych kolacji."));
			new_ilosc.setCalodobowe_wyzywienie(Tools.walidacjaTakNie(i.getCalodobowe_wyzywienie(), "Niepoprawna warto\u015b\u0107 pola ilo\u015bci miast w kt\u00f3rych niezapewnione przejazd\u00f3w do lub z dworca."));
			
			if ((delegacja.getTyp_delegacji()).equalsIgnoreCase("kraj")) {
				new_ilosc.setNiezapewnione_przejazdy_do_z_dworca(0.0);
				new_ilosc.setKraj(domesticCountryName);
			}
			else {
				new_ilosc.setNiezapewnione_przejazdy_do_z_dworca(Tools.walidacjaDouble(i.getNiezapewnione_przejazdy_do_z_dworca(), "Niepoprawna warto\u015b\u0107 pola ilo\u015bci miast w kt\u00f3rych niezapewnione przejazd\u00f3w do lub z dworca."));
				new_ilosc.setKraj(i.getKraj());
			}
			delegacja.getIlosci().add(new_ilosc);
		}
		return delegacja;
	}
	
	/**
	 * Spendings are merged only when this trip's config shows the spending table and at least one
	 * submitted row has a name; the whole list, unnamed rows included, is then merged. Otherwise
	 * every stored spending is removed. The config check repeats for each row until the first
	 * match.
	 */
	private void dodajWydatki(BusinessTrip businessTrip, BusinessTripDto dataToSettle, String delegationNr, SettlementCountry settlementCountry) throws DMException{
		boolean cleanSpendings = true;
		
		for (SpendingDto spending : dataToSettle.getSpendingsData()){
			if(spending.getNazwa_wydatku() != null && Configuration.getActionConf(delegationNr).getOtherParams().getIsSpendingTableVisible()){
				dodajWydatek(businessTrip, dataToSettle.getSpendingsData(), settlementCountry);
				cleanSpendings = false;
				break;
			}
		}
		if(cleanSpendings)
			businessTrip.getWydatki().clear();
	}
	
	private BusinessTrip dodajWydatek(BusinessTrip delegacja, List<SpendingDto> wydatki, SettlementCountry settlementCountry){
				
		// usuwanie usunietych przez uzytkownika wydatkow w formularzu rozliczenia
		delegacja.getWydatki().removeIf(baseSpending -> wydatki.stream().noneMatch(newSpending -> baseSpending.getId().equals(newSpending.getWydatek_id())));
				
		for (SpendingDto spending : wydatki){
			String waluta = "";
			//jezeli delegacja jest krajowa do wydatku ustawiana jest waluta pobrana z ustawien danej delegacji
			if (delegacja.getTyp_delegacji().compareTo("kraj")==0) {
				waluta = Configuration.getJsonConfigForDate(settlementCountry, delegacja.getData_powrotu()).getCurrencyName();
				//jezeli w ustawieniach nie ma zadeklarowanej waluty kraju to jest ustawiana waluta na nazwe waluty finansowej
				if(StringUtils.isBlank(waluta))
					waluta = Configuration.getJsonConfigForDate(settlementCountry, delegacja.getData_powrotu()).getNazwaPolskiejWaluty();
			}
			else{ // w przypadku wydatkow zagranicznych ustawiona jest waluta ktora jest pobrana z wydatku wypelnionego przez uzytkownika
				waluta = spending.getWaluta();
			}

			// A submitted row whose id is stored updates that spending in place; a row without an
			// id, or with an id not stored, becomes a new spending added to the set.
			Optional<BusinessTripSpendings> existingSpendingOptional = delegacja.getWydatki().stream().filter(baseSpending -> {return spending.getWydatek_id() != null && baseSpending.getId().equals(spending.getWydatek_id());}).findAny();

			if (existingSpendingOptional.isPresent()) {
				
				BusinessTripSpendings existingSpending = existingSpendingOptional.get();
				copySpendingValues(spending, waluta, existingSpending);
			} else {
				//tworzony jest nowy wydatek
				BusinessTripSpendings new_wydatki = new BusinessTripSpendings();
				copySpendingValues(spending, waluta, new_wydatki);
				delegacja.getWydatki().add(new_wydatki);
			}
		}
		return delegacja;
	}
	
	/**
	 * Copies every editable field plus the resolved currency but leaves the id alone, so an
	 * updated row keeps its identity.
	 */
	private void copySpendingValues(SpendingDto spending, String waluta, BusinessTripSpendings existingSpending) {
		existingSpending.setNazwa_wydatku(spending.getNazwa_wydatku());
		existingSpending.setRodzaj_wydatku(spending.getRodzaj_wydatku());
		existingSpending.setPaymentMethod(spending.getPaymentMethod());
		existingSpending.setDocumentType(spending.getDocumentType());
		existingSpending.setKoszt(spending.getKoszt());
		existingSpending.setWaluta(waluta);
		existingSpending.setData(spending.getData());
		existingSpending.setRateFromDayBefore(spending.getRateFromDayBefore());
	}
	
	// sparwdza czy podane w formularzu daty dotyczace delegacji sa zgodne z tymi dodanymi przez urzytkownika w czesci dotyczacej trasy rozliczenia
	private boolean walidacjaDatTrasy(Set<BusinessTripRoute> routes, String departureDate, String arrivalDate) {
		log.debug("Walidacja dat");
		if(routes.isEmpty()) //validation isn't necessery if route is empty
			return true;
		if (StringUtils.isBlank(departureDate) || StringUtils.isBlank(arrivalDate))
			return false;
		try {
			BusinessTripRoute beginingPoint = null;
			// Starts as a fresh row so it is never null; after the loop it holds the last row.
			BusinessTripRoute finishPoint = new BusinessTripRoute();
			for(BusinessTripRoute routePoint : routes) {
				if(beginingPoint == null) {beginingPoint = routePoint;}
				finishPoint = routePoint;
			}
			String dataWyjazduStr = beginingPoint.getWyjazd_data();
			log.debug("Data wyjazdu " + dataWyjazduStr + ", data wyjazdu(wniosek) " + departureDate);
			Date d1 = sdf.parse(dataWyjazduStr);
			Date data_wy = sdf.parse(departureDate);
			if(d1.getTime() < data_wy.getTime() ) {
				log.debug("data wyjazdu " + d1.getTime() +" data_wyjazdu(wniosek) " + data_wy.getTime());
				return false;
			}
			String dataPowrotuStr = finishPoint.getPrzyjazd_data();
			log.debug("Data powrotu " + dataPowrotuStr + ", data powrotu(wniosek) " + arrivalDate);
			Date d2 = sdf.parse(dataPowrotuStr);
			Date data_pow = sdf.parse(arrivalDate);
			if(d2.getTime() > data_pow.getTime()) {
				log.debug("data przyjazdu(wniosek) " + data_pow.getTime()+ " data_przyjazdu " + d2.getTime());
				return false;
			}
			return true;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
	
	
	/**
	 * Replaces all advances. Each row of the amount and currency arrays contributes its column 0,
	 * so the currency array needs at least as many rows as the amount array. A null or empty
	 * amount array leaves the trip with no advances and skips the rate lookup.
	 */
	private void addAdvances(BusinessTrip businessTrip,BusinessTripDto dataToSettle, Set<String> uniqueCurrencies, String exchangeDate) throws Exception{
		businessTrip.getAdvances().clear();
		
		Double[][] advanceAmounts = dataToSettle.getAdvanceAmounts();
		String[][] advanceCurrencies = dataToSettle.getAdvanceCurrencies();
		if(advanceAmounts == null || advanceAmounts.length < 1)
			return;
		// One lookup serves all advances; the map is null when every advance is domestic, and
		// addAdvance accepts that.
		HashMap<String, RateDto> exchanges = this.getExchanges(exchangeDate, uniqueCurrencies, businessTrip.getNr_delegacji());
		
		for (int i=0; i< advanceAmounts.length; i++) {
			this.addAdvance(businessTrip, exchanges, advanceAmounts[i][0], advanceCurrencies[i][0]);
		}
	}

	/**
	 * Returns null without any lookup when the set is null or empty. Otherwise the date text is
	 * parsed with the two-digit-year pattern yy-MM-dd, and a failure becomes DMException. Rates
	 * come from the source named in the trip's action config: the configured data source with its
	 * input parameters, or else a service chosen by settlement country. A null result throws
	 * DMException.
	 */
	private HashMap<String, RateDto> getExchanges(String exchangeDate,  Set<String> uniqueCurrencies, String delegationNr) throws Exception {
		HashMap<String, RateDto> exchanges = null;
		
		if(uniqueCurrencies != null && uniqueCurrencies.size() > 0) {
			
			LocalDate convExchangeDate = null;
			try {
				convExchangeDate = LocalDate.parse(exchangeDate, DateTimeFormatter.ofPattern("yy-MM-dd"));
			} catch (DateTimeParseException dtpe) {
				throw new DMException("Data pobrania kurs\u00f3w waluty [" + exchangeDate + "] jest niepoprawna.");
			}
			
			ActionConf actionConf = Configuration.getActionConf(delegationNr);
			// Uses the trip's current config, not the config for the return date that addAdvance
			// uses, to get the domestic currency name passed to the services.
			JsonConf jsonConf = Configuration.getActualJsonConfig(delegationNr);
			String exchangeRateSource = actionConf.getExchangeSettings().getExchangeRateSource();
			
			if(ExchangeRateSource.DATA_SOURCE.name().equals(exchangeRateSource)) {
				String dataSourceId = actionConf.getExchangeSettings().getExchangeRateDataSourceId();
				exchanges = this.exchangeService.getRateFromDataSource(dataSourceId, getDataSourceInputParameters(delegationNr), uniqueCurrencies, convExchangeDate);
			} else {
				SettlementCountry settlementCountry = actionConf.getOtherParams().getSettlementCountry();
				// POLAND goes to getLastNbpExchanges; every other settlement country goes to
				// getLastECBExchanges.
				switch (settlementCountry) {
				case POLAND:
					exchanges = this.exchangeService.getLastNbpExchanges(uniqueCurrencies, convExchangeDate, jsonConf.getCurrencyName());
					break;
				default:
					exchanges = this.exchangeService.getLastECBExchanges(uniqueCurrencies, convExchangeDate, jsonConf.getCurrencyName());
				}
			}
			
			if(exchanges == null)
				throw new DMException("Brak potrzebnego do rozliczenia kursu waluty ");
		}
		
		return exchanges;
	}
	
	/**
	 * Only the domestic currency of the config in force on the return date gets rate 1 with the
	 * amount copied. Any other currency missing from the map keeps no rate and gets 0 as its PLN
	 * amount.
	 */
	private void addAdvance(BusinessTrip businessTrip, HashMap<String, RateDto> exchanges, Double amount, String currency) {
		BusinessTripAdvance advance = new BusinessTripAdvance();
		advance.setAmount(amount);
		advance.setCurrency(currency);
		if(currency.equalsIgnoreCase(Configuration.getJsonConfigForDate(businessTrip.getNr_delegacji(), businessTrip.getData_powrotu()).getCurrencyName())) {
			advance.setPlnAmount(amount);
			advance.setExchange(1D);
		} else {
			// The lookup uses the exact currency text as key, so a currency written in a different
			// case from the map key finds no rate.
			RateDto exchange =  exchanges != null ? exchanges.get(currency) : null;
			if(exchange != null)
				advance.setExchange(exchange.getMid());
			
			advance.setPlnAmount( exchange != null ? Tools.convertCurrency(amount, exchange.getMid()).doubleValue() : 0D);
		}
		businessTrip.getAdvances().add(advance);
	}
	
	@SuppressWarnings("unchecked")
	private void addVariables(BusinessTrip businessTrip, BusinessTripDto dataToSettle) {
		businessTrip.getVariables().clear();
		
		Map<String, Object> varValues = (Map<String, Object>)dataToSettle.getActivityVariableParams().get("values");
		Map<String, Object> varTypes = (Map<String, Object>)dataToSettle.getActivityVariableParams().get("types");
		
		
		if(varValues != null && varTypes != null) {
			for (Map.Entry<String, Object> othersEntry : varValues.entrySet()) {
				for(Object othersValue : (ArrayList<Object>)othersEntry.getValue()) {
					this.addVariable(businessTrip, othersEntry.getKey(), othersValue, varTypes.get(othersEntry.getKey()));	
				}
			}
		}
		
	}
	
	/**
	 * The type is stored as its toString() text, so a type must be present for every key found in
	 * values.
	 */
	private void addVariable(BusinessTrip businessTrip,String key, Object value, Object type) {
		BusinessTripActivityVariableValue variable = new BusinessTripActivityVariableValue();
		variable.setVariableId(key);
		variable.setVariableType(type.toString());
		variable.setValue(value);
		businessTrip.getVariables().add(variable);
	}
	
	//metoda wspolna dla delegacji krajowych i zagranicznych do obliczania wysokosci diety
	public double calculateDiet(	BusinessTripQuantities bt, double tripFullReward, double tripRewardDeductions, double rate) {
		double diet = tripFullReward - tripRewardDeductions; //calkowita kalkulacja diety
		if(diet < 0.0D) //jezeli diety jest ujemna zostaje zmieniona na 0
			diet = 0.0D;
		bt.setIlosc_diet_bez_rycz(Tools.round2(diet / rate));
		bt.setDieta_w_walucie_kraju_bez_rycz(diet);
		bt.setIlosc_diet(Tools.round2(diet / rate));
		bt.setDieta_w_walucie_kraju(diet);
		return Tools.round2(diet);
	}

	/**
	 * Pairs names and values by index; the values array must be at least as long as the names
	 * array, and a repeated name keeps its last value.
	 */
	protected Map<String, String> getDataSourceInputParameters(String delegationNr) {
		String[] paramNames = Configuration.getActionConf(delegationNr).getExchangeSettings().getDatasourceInputParametersId();
		String[] paramValues = Configuration.getActionConf(delegationNr).getExchangeSettings().getDatasourceInputParametersValue();
		
		Map<String, String> parameters = new HashMap<>();
		
		for(int i = 0; i < paramNames.length; i++) {
			parameters.put(paramNames[i], paramValues[i]);
		}
		
		return parameters;
	}

	@Override
	public Double calculateDomesticDietDeductions(BusinessTripQuantities bt, double tripFullReward, String delegationFinishDate, JsonConf config) {
		double dietRate = config.getKraj().getDieta();
		double deductions = 0.0;
		
		if(config.getDomesticCountryName().equalsIgnoreCase(bt.getKraj())) {
			if(bt.getCalodobowe_wyzywienie().equalsIgnoreCase("tak")) {
				log.debug("Pracodawaca zapewni\u0142 ca\u0142odobowe wyzywienie dla kraju " + bt.getKraj());
				Double wysokosc_diety_gdy_zapewniony_posilek = config.getKraj().getWysokosc_diety_gdy_pracodawca_zapewnil_posilek();
				deductions = Math.round((tripFullReward * (1-wysokosc_diety_gdy_zapewniony_posilek))*100D)/100D;
			} else {
				
				Integer percentageReductionForBreakfast = config.getKraj().getProcentowe_zmniejszenie_diety_za_zapewnione_sniadanie();
				if (percentageReductionForBreakfast == null){percentageReductionForBreakfast = 25;}
				deductions = (bt.getZapewnione_sniadania().intValue() * (percentageReductionForBreakfast.intValue()/100D)) * dietRate;
 
				Integer percentageReductionForDinner = config.getKraj().getProcentowe_zmniejszenie_diety_za_zapewniony_obiad();
				if (percentageReductionForDinner == null){percentageReductionForDinner = 50;}
				deductions = deductions + bt.getZapewnione_obiady().intValue() * (percentageReductionForDinner.intValue()/100D) * dietRate;

				Integer percentageReductionForSupper = config.getKraj().getProcentowe_zmniejszenie_diety_za_zapewniona_kolacje();
				if (percentageReductionForSupper == null){percentageReductionForSupper = 25;}
				deductions = deductions + bt.getZapewnione_kolacje().intValue() * (percentageReductionForSupper.intValue()/100D) * dietRate;
			}
		}
		return deductions;
	}
	/**
	 * method calculates lump sum for kilometers
	 * @param trip	delegation
	 * @return	round lump sum for kilometers based on mapping of routes from destination to domicile.
	 * @throws DMException 
	 */
	@Override
	public double calculateKilometrageAllowance(BusinessTrip trip) throws DMException {
		double kmAllowance = 0D;
		
		if(!trip.getKoszty_paliwa().equalsIgnoreCase("przedstawiono") && !trip.getSr_lokomocji().equalsIgnoreCase("")) {
			List<RouteCostDetails> routeCostDetails = BusinessTripUtil.getRoutesCostDetails(trip.getTrasa(), trip.getSr_lokomocji(), trip.getNr_delegacji());
			
			kmAllowance = Tools.round2(
					routeCostDetails
					.stream()
					.mapToDouble((RouteCostDetails routeCostDetail) -> {
						return routeCostDetail.getKilometersCount() * routeCostDetail.getRate();
						})
					.sum()
			);
		}
		
		log.debug("kilometrowka = " + kmAllowance);
		
		return kmAllowance;
	}
	
	/**
	 * @return set of advance currencies names except domestic currency and currency with advance amount <= 0.0D
	 */
	protected Set<String> getUniqueNotDomesticCurrencies(BusinessTripDto dataToSettle){
		String finishDate = sdf.format(dataToSettle.getBaseData().getData_powrotu());
		JsonConf jsonConfig = Configuration.getJsonConfigForDate(dataToSettle.getBaseData().getNr_delegacji(), finishDate);
		String domesticCurrencyName = jsonConfig.getCurrencyName();
		String[][] advanceCurrencies = dataToSettle.getAdvanceCurrencies();
		Double[][] advanceAmounts = dataToSettle.getAdvanceAmounts();
		Set<String> uniqueCurrencies = new HashSet<>();
		if (advanceCurrencies != null) 
			for (int i=0; i<advanceCurrencies.length; i++) 
				if (StringUtils.isNotBlank(advanceCurrencies[i][0]) && !domesticCurrencyName.equalsIgnoreCase(advanceCurrencies[i][0]) && advanceAmounts[i][0]>0)
					uniqueCurrencies.add(advanceCurrencies[i][0]);
		return uniqueCurrencies;
				
	}

	/**
	 * Replaces the injected service that getExchanges calls.
	 */
	public void setExchangeService(ExchangeService exchangeService) {
		this.exchangeService = exchangeService;
	}
	
}
