/*
 * Chooses the date whose exchange rates apply to a business trip, and collects the foreign
 * currencies the trip needs. selectExchangeRateDate loads the action config and the JSON config
 * for the trip's return date. In read-only mode it returns the latest settlement rate date.
 * Otherwise it resolves an ExchangeRateDateType, either explicitly from the action config or
 * through the legacy flag rules, and maps that type to a concrete date. Several types fall back to
 * today shifted by a configured day count, and configuration errors surface as
 * IllegalArgumentException carrying a message key.
 */
package com.valdador.businesstrip.util;

import com.plusmpm.CUF.util.extension.SharkClientFunctions;
import com.valdador.businesstrip.config.Configuration;
import com.valdador.businesstrip.config.data.ActionConf;
import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.businesstrip.database.model.BusinessTripQuantities;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Exchange {

    private static final Logger log = LoggerFactory.getLogger(Exchange.class);
    /**
     * Static so the static methods can reach the Spring bean. It stays null until Spring calls
     * setExchangeService on the component.
     */
    public static ExchangeService exchangeService;

    @Autowired
    public void setExchangeService(ExchangeService exchangeService) {
        Exchange.exchangeService = exchangeService;
    }

    /**
     * Shared by every static method, thread-safe; dates are parsed as yyyy-MM-dd.
     */
    private static FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd");

    /**
     * Finds the latest rate date among foreign entries, meaning those with a non-empty country
     * other than the domestic one. When there is no such entry, or any step throws, it returns
     * null.
     */
    private static Date getMaxFromRateDate(final BusinessTrip trip, String domesticCountryName) {
        try {
            return trip.getIlosci().stream().filter(k -> !k.getKraj().equalsIgnoreCase("")
                                                         && !k.getKraj().equalsIgnoreCase(domesticCountryName))
                       .map(k -> {
                           try {
                               return sdf.parse(k.getData_kursu());
                           } catch (ParseException e1) {
                               return null;
                           }
                       }).max(Date::compareTo).get();
        } catch(Exception e) {
            return null;
        }
    }
    
    /**
     * True once any foreign entry already carries a non-empty rate date; this is the test used to
     * treat the trip as settled.
     */
    private static boolean checkIfDelegationSettled(final BusinessTrip trip, String domesticCountryName) {
        return trip.getIlosci().stream().anyMatch(i -> !i.getKraj().equalsIgnoreCase("")
                                              && !i.getKraj().equalsIgnoreCase(domesticCountryName)
                                              && i.getData_kursu() != null
                                              && !i.getData_kursu().equals(""));
    }
    
    private static Date getExchangeRateDateFromSettlement(final BusinessTrip trip, String domesticCountryName) {
        return getMaxFromRateDate(trip, domesticCountryName);
    }

    /**
     * Each country's currency is the first element of that country's entry in the config's foreign
     * per-diem table, so every foreign country on the trip must have such an entry. Expense
     * currencies are added unless they equal the base currency, and the set removes duplicates.
     */
    public static Set<String> getCurrencyNamesForTrip(final BusinessTrip trip, JsonConf config) {
        Set<String> currencyNames = trip.getIlosci().stream().map(i -> i.getKraj())
                .filter(country -> !country.isBlank() && !country.equalsIgnoreCase(config.getDomesticCountryName()))
                .map(kraj -> config.getZagranica().getDieta().get(kraj)[0]).collect(Collectors.toSet());
        currencyNames.addAll(trip.getWydatki().stream()
                .filter(i -> !i.getWaluta().equalsIgnoreCase(config.getCurrencyName()))
                .map(i -> i.getWaluta()).collect(Collectors.toSet()));
        return currencyNames;
    }
    
    public static Date selectExchangeRateDate(BusinessTrip trip, Date advanceDate, String processId, String activityId, String delegationNr) {
        ActionConf actionConf = Configuration.getActionConf(delegationNr);
        Boolean readOnly = actionConf.getOtherParams().getIsReadOnlyMode();
        JsonConf jsonConf;
        // A trip with a return date uses the config valid on that date; otherwise the current
        // config is used.
        if(trip != null && trip.getData_powrotu() != null) {
            jsonConf = Configuration.getJsonConfigForDate(delegationNr, trip.getData_powrotu());
        } else {
            jsonConf = Configuration.getActualJsonConfig(delegationNr);
        }
        // Read-only mode skips type resolution and can return null when no settlement rate date
        // exists.
        if(readOnly) {
            return getExchangeRateDateFromSettlement(trip, jsonConf.getDomesticCountryName());
        }
        boolean delegationSettled = trip != null && checkIfDelegationSettled(trip, jsonConf.getDomesticCountryName());
        ExchangeRateDateType dateType = getExchangeRateDateType(trip, advanceDate, processId, activityId, actionConf, jsonConf);
        Date selectedDate;
        switch(dateType) {
            // The advance date wins first, then a settlement rate date if the trip was already
            // settled, and otherwise today's shifted date.
            case FROM_ADVANCE:
                if(advanceDate != null) {
                    return advanceDate;
                } else if(delegationSettled && getExchangeRateDateFromSettlement(trip, jsonConf.getDomesticCountryName()) != null) {
                    return getExchangeRateDateFromSettlement(trip, jsonConf.getDomesticCountryName());
                } else {
                    return getActualRateDate(delegationNr);
                }
            case FROM_SETTLEMENT:
                // Uses the settlement rate date, or today's shifted date when none can be found.
                Date settlementRateDate = getExchangeRateDateFromSettlement(trip, jsonConf.getDomesticCountryName());
                return settlementRateDate != null ? settlementRateDate : getActualRateDate(delegationNr);
            case FROM_FIELD:
                String fieldId = actionConf.getExchangeSettings().getIdReadFieldName();
                // A blank idReadFieldName is rejected before the process context is read.
                if(StringUtils.isBlank(fieldId)) {
                    log.error("Brak ustawienia wartości parametru akcji 'idReadFieldName', potrzebnego do pobrania kursu waluty.");
                    throw new IllegalArgumentException("exchange.errorMsg.blankParamDate");
                }
                // Any failure here but a bad day count is rethrown as incorrectDateInVar.
                try {
                    // The field value is read from the process activity context and must be a
                    // yyyy-MM-dd string.
                    selectedDate = sdf.parse((String) SharkClientFunctions
                            .getActivityContextMap(processId, activityId).get(fieldId));
                    log.debug("data z pola: " + selectedDate);
                    // -1 only initialises the variable; a parse failure throws before that value
                    // could be used.
                    int minusDays = -1;
                    try {
                        minusDays = Integer.parseInt(jsonConf.getZagranica().getKurs_do_obliczen()
                                                                      .get("ile_dni_odjac_od_daty_pola"));
                    } catch(Exception e) {
                        log.error(e.getMessage(), e);
                        throw new IllegalArgumentException("exchange.errorMsg.incorrectParamDays");
                    }
                    log.debug("Pobieranie  daty kursu z pola " + fieldId + " - ile dni odjąć: " + minusDays);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(selectedDate);
                    // The configured count is added as is, so a value of -2 turns a field date of
                    // the 10th into the 8th.
                    cal.add(Calendar.DATE, minusDays);
                    return cal.getTime();
                } catch(IllegalArgumentException e) {
                    throw e;
                } catch(Exception e) {
                    log.error(e.getMessage(), e);
                    log.error("Niepoprawna data w zmiennej '" + fieldId + "', która jest potrzebna do pobrania kursu waluty.");
                    throw new IllegalArgumentException("exchange.errorMsg.incorrectDateInVar");
                }
            case ACTUAL:
            default:
                // ACTUAL, and any type not matched above, uses today's shifted date.
                return getActualRateDate(delegationNr);
        }
    }
    
    /**
     * An explicit exchangeRateDateType in the action config must match a constant name exactly,
     * case included, or an IllegalArgumentException is thrown. An empty value defers to the legacy
     * rules.
     */
    private static ExchangeRateDateType getExchangeRateDateType(BusinessTrip trip, Date advanceDate, String processId,
            String activityId, ActionConf actionConf, JsonConf jsonConfig) {
        //default
        ExchangeRateDateType dateType = ExchangeRateDateType.ACTUAL;
        String dateTypeFromConf = actionConf.getExchangeSettings().getExchangeRateDateType();
        if (StringUtils.isNotEmpty(dateTypeFromConf)) {
            if(!ExchangeRateDateType.contains(dateTypeFromConf)) {
                log.error("Brak ustawienia lub błędna watość parametru akcji 'exchangeRateDateType', potrzebnego do pobrania kursu waluty. Ustawiono wartość: " + dateTypeFromConf);
                throw new IllegalArgumentException(
                        "exchange.errorMsg.wrongExchangeRateDateTypeParam");
            }
            dateType = ExchangeRateDateType.valueOf(dateTypeFromConf);
        } else {
            dateType = getRateDateTypeForOldVersionsPlugin(trip, advanceDate, activityId, processId, actionConf, jsonConfig.getDomesticCountryName(), jsonConfig);
        }
        return dateType;
    }

    /**
     * Returns today plus the configured odswiezanie_ile_dni_odjac_od_dzisiaj value, read from the
     * current config rather than the trip-date one. With -1 the result is yesterday at the current
     * time of day. A missing or non-numeric value throws with incorrectParamDays.
     */
    private static Date getActualRateDate(String delegationId) {
        int minusDays = -1;
        try
        {
            minusDays = Integer.parseInt(Configuration.getActualJsonConfig(delegationId).getZagranica().getKurs_do_obliczen().get("odswiezanie_ile_dni_odjac_od_dzisiaj"));
        }
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
            throw new IllegalArgumentException(
                    "exchange.errorMsg.incorrectParamDays"
            );
        }
        log.debug("Pobieranie aktualnej daty kursu - ile dni odjąć: " + minusDays);

        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE, minusDays);

        return cal.getTime();
    }

    /**
     * Legacy resolution, used when no explicit type is configured. If a continuous-refresh stage
     * is set, the process is at that stage and the package version is high enough, "dzisiaj" gives
     * ACTUAL and any other non-blank value gives FROM_FIELD. Otherwise the kurs_do_obliczen flags
     * decide in this order: read from field, then advance date (when handled and given), then
     * whether the trip was already settled. ACTUAL is the final fallback.
     */
    public static ExchangeRateDateType getRateDateTypeForOldVersionsPlugin(BusinessTrip trip, Date advanceDate, String activityId,
            String processId, ActionConf actionConf, String domesticCountryName,
            JsonConf jsonConfig) {
        ExchangeRateDateType dateType = ExchangeRateDateType.ACTUAL;
        boolean czy_rozliczenie_z_etapu_z_ciaglym_odswiezaniem_kursu = false;
        czy_rozliczenie_z_etapu_z_ciaglym_odswiezaniem_kursu = (czyEtapZCiaglymOdswiezaniemKursu(activityId, actionConf));

        boolean czy_delegacja_byla_juz_rozliczana = sprawdzCzyDelegacjaZagranicznaBylaJuzRozliczana(trip, domesticCountryName);

        boolean czy_pakiet_odpowiedni_do_odswiezania = false;
        if(czy_rozliczenie_z_etapu_z_ciaglym_odswiezaniem_kursu)
        {
            // The package version is checked only when the process is at the continuous-refresh
            // stage.
            czy_pakiet_odpowiedni_do_odswiezania = czyPakietJestOdpowiedniDoOdswiezenia(processId, trip != null ? trip.getData_powrotu() : null, jsonConfig);
        }

        log.debug("czy_etap_z_ciaglym_odswiezaniem_kursu: " + czy_rozliczenie_z_etapu_z_ciaglym_odswiezaniem_kursu + ", czy_pakiet_odpowiedni_do_odswiezania: " + czy_pakiet_odpowiedni_do_odswiezania + ", czy_delegacja_byla_juz_rozliczana" + czy_delegacja_byla_juz_rozliczana);


        if(!actionConf.getExchangeSettings().getStageWithContinuouslyRefreshedExchange().equals("") && czy_rozliczenie_z_etapu_z_ciaglym_odswiezaniem_kursu && czy_pakiet_odpowiedni_do_odswiezania) {
            log.debug("ciagle odswiezanie kursu");
            // A blank refresh setting matches neither branch, so the type stays ACTUAL.
            if(actionConf.getExchangeSettings().getRefreshingTodayOrFromField().equals("dzisiaj")) {
                dateType = ExchangeRateDateType.ACTUAL;
            } else if (StringUtils.isNotBlank(actionConf.getExchangeSettings().getRefreshingTodayOrFromField()) && !actionConf.getExchangeSettings().getRefreshingTodayOrFromField().equals("dzisiaj")) {
                dateType = ExchangeRateDateType.FROM_FIELD;
            }
        } else {
            // These flags are compared with the string "true", so each key must be present in
            // kurs_do_obliczen.
            if(jsonConfig.getZagranica().getKurs_do_obliczen().get("czy_czytac_z_pola").equals("true")) {
                dateType = ExchangeRateDateType.FROM_FIELD;
            }
            else  if(jsonConfig.getZagranica().getKurs_do_obliczen().get("czy_obslugiwac_date_zaliczki").equals("true") && advanceDate != null) {
                if(jsonConfig.getZagranica().getKurs_do_obliczen().get("czy_data_zaliczki_wazniejsza_od_daty_z_rozliczenia").equals("true")) {
                    dateType = ExchangeRateDateType.FROM_ADVANCE;
                } else {
                    // When the advance date does not take precedence, a settled trip still uses
                    // its settlement rate date.
                    if(czy_delegacja_byla_juz_rozliczana) {
                        dateType = ExchangeRateDateType.FROM_SETTLEMENT;
                    } else {
                        dateType = ExchangeRateDateType.ACTUAL;
                    }
                }
            } else if(czy_delegacja_byla_juz_rozliczana) {
                dateType = ExchangeRateDateType.FROM_SETTLEMENT;
            } else {
                dateType = ExchangeRateDateType.ACTUAL;
            }
        }

        log.debug("wybor: " + dateType.toString());
        
        return dateType;
    }

 	@Deprecated
    private static boolean czyEtapZCiaglymOdswiezaniemKursu(String activity_id, ActionConf actionConf) {
		boolean answer = false;
		if(actionConf != null && actionConf.getExchangeSettings() != null) {
			String def_id = actionConf.getExchangeSettings().getStageWithContinuouslyRefreshedExchange();
			if(!def_id.equals("")) {
				boolean czy_proces_na_tym_etapie =Tools.czyProcesNaEtapie(activity_id, def_id);
				if(czy_proces_na_tym_etapie)
					answer = true;
			}
		}

		log.debug("return: " + answer);
		return answer;
	}

	@Deprecated
	private static boolean czyPakietJestOdpowiedniDoOdswiezenia(String proc_id, String delegationFinishDate, JsonConf jsonConf) {
		Integer powyzej_wersji = -1;
		try
		{
			String powyzej_wersji_string = jsonConf.getZagranica().getKurs_do_obliczen().get("odswiezanie_kursu_na_etapie_od_wer_pakietu");
			if(powyzej_wersji_string == null || powyzej_wersji_string.equals(""))
			{
				powyzej_wersji_string = "0";
			}
			powyzej_wersji = Integer.parseInt(powyzej_wersji_string);
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		int wersja_pakietu = Tools.pobierzWersjePakietu(proc_id);
		log.debug("wersja_pakietu: " + wersja_pakietu + ", powyzej_wersji: " + powyzej_wersji);

		boolean czy_wymagana_wersja_pakietu = false;
		if(wersja_pakietu >= powyzej_wersji) czy_wymagana_wersja_pakietu = true;

		log.debug("czy_wymagana_wersja_pakietu: " + czy_wymagana_wersja_pakietu);

		return czy_wymagana_wersja_pakietu;
	}

	@Deprecated
	private static boolean sprawdzCzyDelegacjaZagranicznaBylaJuzRozliczana(final BusinessTrip zagranica, String domesticCountryName) {
		boolean czy_delegacja_zagraniczna_byla_juz_rozliczana = false;
		if(zagranica != null)
		{
			for(BusinessTripQuantities i : zagranica.getIlosci()) {
				if(!i.getKraj().equalsIgnoreCase("") && !i.getKraj().equalsIgnoreCase(domesticCountryName)
                && i.getData_kursu() != null && !i.getData_kursu().equals("")) {
					czy_delegacja_zagraniczna_byla_juz_rozliczana = true;
					break;
				}
             }
		}	
		return czy_delegacja_zagraniczna_byla_juz_rozliczana;
     }
}
