package com.valdador.client.processes.invoices.modules;

import com.plusmpm.CUF.util.extension.DynamicTableFunctions;
import com.valdador.plugin.pzmodule.api.dto.configuration.ConfigurationDto;
import com.valdador.plugin.pzmodule.api.info.SaveInfo;
import com.valdador.plugin.pzmodule.api.result.CustomSaveResult;
import com.valdador.plugin.pzmodule.api.saver.record.CustomRecordSaver;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.search.sql.SimpleSQLFilter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.type.StandardBasicTypes;

/**
 * Moduł ClosePZModule wykonuje potrzebne operacje na PU, aby móc
 * poprawnie obsluzyc moduł PZModule
 */
public class ClosePZModule implements CustomRecordSaver {

	private static Logger log = Logger.getLogger(ClosePZModule.class);
	/**
	 * Column order used both to flatten the rows into context values and to read the old table
	 * back; any column not listed here is dropped on save and not read back.
	 */
	private static String[] sColIds = {"nr_ZD_Tabela", "nr_PZ_Tabela", "nr_mpk", "id_wiersza_pz", "opis", "lzs",  
			"ilosc", "jm", "cena_jedn_waluta", "procent", "czastk_kwota_netto",
            "nr_zapasu", "wpisujacy_pozycje", "asortyment", "nr_PAK", "kod_przeznaczenia"};

	@Override
	public CustomSaveResult save(SharkTransaction st, ConfigurationDto conf, SaveInfo info,
			List<com.valdador.plugin.pzmodule.api.record.Record> records) {
		log.debug("*** ClosePZModule ***");
		CustomSaveResult customSaveResult = new CustomSaveResult();
		customSaveResult.setSuccess(true);

		String activityId = info.getActivityId();
		String processId = info.getProcessId();

		// dane do zapisania do rekordu
		List<Map<String, String>> dataToSaveInProcess = getSupplyData(records, processId, activityId);
		Map<String, Object> valuesToSave = convertToMap(dataToSaveInProcess);
		// eskalacja wyjasnianie rozbieznosci
		if (activityId.contains("wyjasnienie_rozbieznosci") || activityId.contains("akceptacja_ksiegowa_faktur_magazynowychuslugowych")) {
			
		} else {
			String firstPurchaser = "";
			// The purchaser of the first record drives the lookup for the whole table.
			if (records.size() > 0) {
				firstPurchaser = records.get(0).getValue("tworca_zamowienia");
			}
			// Added after the table columns; if no mapping row matches, no keys are added and the
			// current values stay.
			valuesToSave.putAll(getAssignmentsOfDivergence(firstPurchaser));
		}
		// zapis w Runtime
		saveInProcess(valuesToSave, processId, activityId);

		return customSaveResult;
	}

	/**
	 * Metoda zapisuje wskazane dane w activityContext
	 * 
	 * @param dataToSave
	 * @param processId
	 * @param activityId
	 */
	private void saveInProcess(Map<String,Object> dataToSave, String processId, String activityId) {
		log.debug("Zapisuj\u0119 dane z modu\u0142u PZ w activityContext"); 
		ActivityService activityService = ServiceFactory.getActivityService();
		Map<String, Object> mActivityContext =
				activityService.getActivityContext(processId, activityId);
		
		// Merge over the existing context: keys not in dataToSave keep their current values.
		mActivityContext.putAll(dataToSave);		
		activityService.setActivityContext(processId, activityId, mActivityContext);

	}


	/**
	 * Metoda konwertuje dane Listy Map  do Map <String, Object> w celu
	 * zapisania dla tabeli dynamicznej
	 * 
	 * @param dataToSaveInProcess
	 * @return valuesToSave
	 */
	private Map<String, Object> convertToMap(List<Map<String, String>> dataToSaveInProcess) {
		log.trace("Konwertuj\u0119 list\u0119 map na map\u0119");
		
		return DynamicTableFunctions.convertFromListOfMapsToMap(dataToSaveInProcess, sColIds);
	}


	/**
	 * Metoda ustala dane tabeli z podłączonymi PZ + suma poprzednich dodatków -> wierszy kosztów dodatkowych
	 * 
	 * @param records 
	 * @return result
	 */
	private List<Map<String, String>> getSupplyData(List<com.valdador.plugin.pzmodule.api.record.Record> records, String processId,
			String activityId) {//NOSONAR
		log.debug("Ustalam dane tabeli z pod\u0142\u0105czonymi PZ");
		
		ActivityService activityService = ServiceFactory.getActivityService();
		Map<String, Object> mActivityContext = activityService.getActivityContext(processId, activityId);
		
		// kwota netto ZD
		double netAmount = (Double) mActivityContext.get("kwota_netto_waluta");
		// Only the first assignee is used; an empty assignment list throws.
		String userid = (String) activityService.getAssignments(processId, activityId).get(0);	// wpisujacy i wyjasniajacy

		// A user not found gives a blank result; a lookup that fails throws out of save.
		String userNameAbreviation = getUserNameAbreviation(userid);
		if(StringUtils.isBlank(userNameAbreviation))
			userNameAbreviation="";
		
		List<Map<String, String>> result = new ArrayList<>();
		String sPartialNetAmount = "";
		double percent = 0;
		//nowe pozycje
		for(Map<String, String> record : (List<Map<String, String>>) (List) records){
			sPartialNetAmount = record.get("wartosc");
			// Share of the order amount in percent, to 2 decimals: a value of 250 with a net
			// amount of 1000 gives 25000.00 / 1000 = 25.00. A null or non-numeric value throws.
			percent = divide(multiply(Double.valueOf(sPartialNetAmount), 100, 2), netAmount,2);
			
			//nowe pozycje z podłaczonych PZ
			Map<String, String> newRecord = new HashMap<>();
			newRecord.put("nr_ZD_Tabela", record.get("nr_zamowienia"));
			newRecord.put("nr_PZ_Tabela", record.get("nr_pz_pu"));
			newRecord.put("opis", record.get("nazwa_pozycji"));
			newRecord.put("lzs", record.get("lzs"));
			
			newRecord.put("nr_mpk", record.get("mpk"));
			newRecord.put("id_wiersza_pz", record.get("id_wiersza_pz"));
			newRecord.put("ilosc", record.get("ilosc"));
			newRecord.put("jm", record.get("jednostka"));
			newRecord.put("cena_jedn_waluta", record.get("cena_jednostkowa"));
			newRecord.put("czastk_kwota_netto", sPartialNetAmount); //wartosc (netto)
			// Stored as String.valueOf(double), so 25.00 becomes "25.0".
			newRecord.put("procent", String.valueOf(percent));
			
			newRecord.put("nr_zapasu", record.get("nr_zapasu"));
			// Keep the person who entered the row; only blank rows get the current user's
			// initials.
			if(StringUtils.isBlank(record.get("wpisujacy_pozycje"))){
				newRecord.put("wpisujacy_pozycje", userNameAbreviation);	// inicjaly imienia i nazwiska
			}else{
				newRecord.put("wpisujacy_pozycje", record.get("wpisujacy_pozycje"));
			}
			// Rows from the module always start with these three columns empty.
			newRecord.put("asortyment", "");
			newRecord.put("nr_PAK", "");
			newRecord.put("kod_przeznaczenia", "");
			result.add(newRecord);	
			
		}		
		
		// zachowaj poprzednie wartosci KOSZTY DODATKOWE + ODCHYLENIA
		List<Map<String, String>> previousData = DynamicTableFunctions.convertFromMapToListOfMaps(mActivityContext, sColIds);
		// Of the previous table, only rows whose nr_zapasu is "Koszty dodatkowe" or "Odchylenie"
		// (any case) survive, with their percent of the current net amount; they are placed after
		// the module rows.
		for(Map<String,String> oneMap : previousData){
			if(StringUtils.isNotBlank(oneMap.get("nr_zapasu"))  && 
					(oneMap.get("nr_zapasu").compareToIgnoreCase("Koszty dodatkowe")==0 || oneMap.get("nr_zapasu").compareToIgnoreCase("Odchylenie")==0)){
				sPartialNetAmount = oneMap.get("czastk_kwota_netto");
				percent = divide(multiply(Double.valueOf(sPartialNetAmount), 100, 2), netAmount,2);
				oneMap.put("procent", String.valueOf(percent));
				
				oneMap.put("czastk_kwota_netto", sPartialNetAmount);
				result.add(oneMap);
			}
		}
		return result;
	}
	
	/**
	 * Wyznaczenie wyjasniajacego i akceptujacego odchylenia dla ZD
	 * @param purchaser login osoby zamawiajacej
	 * @return
	 */
	private Map<String, Object> getAssignmentsOfDivergence(String	purchaser) {//NOSONAR
		log.debug("Ustalam osoby odpowiedzialne za wyja\u015bnienie i akceptacj\u0119 rozbie\u017cno\u015bci. Loginy pobierane s\u0105 na podstawie loginu osoby zamawiaj\u0105cej: "  + purchaser);
		
		SQLFinder finder = FinderFactory.getSQLFinder();

		SQLBuilder builder = new SQLBuilder();
		builder.setQuery("select osoba_wyjasniajaca, osoba_zatwierdzajaca from pm_cust_przypisanie_rozbieznosci_pz");
		builder.addScalar("osoba_wyjasniajaca", StandardBasicTypes.STRING);
		builder.addScalar("osoba_zatwierdzajaca", StandardBasicTypes.STRING);
		builder.addFilter(new SimpleSQLFilter("osoba_zamawiajaca", purchaser, FilterOperator.EQ));

		List<Map<String, Object>> data = finder.find(builder);
		Map<String, Object> map = new HashMap<>();
		// Only the first matching row is used.
		if(!data.isEmpty()){
			map.put("osoba_wyjasniajaca_rozb", data.get(0).get("osoba_wyjasniajaca"));	
			map.put("akceptujacy_rozbieznosc", data.get(0).get("osoba_zatwierdzajaca"));
		}
		
		return map;
		
	}
	
	
	/**
	 * Utworzenie inicjałów użytkownika na podstawie imienia i nazwiska 
	 * @param userid 
	 * @return
	 */
	private String getUserNameAbreviation(String userid) {
		log.debug("Ustalam inicja\u0142y u\u017cytkownika o loginie: " + userid);

		UserFinder userFinder = FinderFactory.getUserFinder();
		User user = userFinder.findByUserName(userid);
		
		// pierwsza litera imienia i trzy pierwsze litery nazwiska
		 StringBuilder sb = new StringBuilder();
		 // First letter of the first name plus first three of the last name, upper-cased: first
		 // name "a…", last name "kow…" gives "AKOW". Shorter names give what they have (first name
		 // "", last name "Wu" gives "WU"), and a user not found gives "".
		 if (user != null) {
			 sb.append(StringUtils.left(StringUtils.defaultString(user.getFirstName()), 1));
			 sb.append(StringUtils.left(StringUtils.defaultString(user.getLastName()), 3));
		 }

		
		return sb.toString().toUpperCase();
	}
	
	/**
	 * Metoda wykonuje dzielenie podanych liczb na postawie BigDecimal z podaną dokładnością
	 * 
	 * @param dDividend
	 * @param dDivisor
	 * @return
	 */
	private double divide(double dDividend, double dDivisor, int iAccuracy) {

		// The quotient is rounded HALF_UP and keeps the dividend's scale. The first setScale has
		// no rounding, so the dividend must have at most iAccuracy decimals. multiply already
		// rounds to 2. A zero divisor throws ArithmeticException.
		return BigDecimal.valueOf(dDividend).setScale(iAccuracy).divide(BigDecimal.valueOf(dDivisor), RoundingMode.HALF_UP).setScale(iAccuracy).doubleValue();
	}

	
	/**
	 * Metoda wykonuje mnożenie podanych liczb na postawie BigDecimal z podaną dokładnością
	 * 
	 * @param dFactor1
	 * @param dFactor2
	 * @return
	 */
	private double multiply(double dFactor1, double dFactor2, int iAccuracy) {

		// Rounded HALF_UP to iAccuracy decimals: 12.345 * 100 = 1234.5 becomes 1234.50.
		return BigDecimal.valueOf(dFactor1).multiply(BigDecimal.valueOf(dFactor2)).setScale(iAccuracy, RoundingMode.HALF_UP).doubleValue();
	}
}
