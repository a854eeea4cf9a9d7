/*
 * Settles a Croatian trip that crosses borders: exchange rates come from a configured data source
 * or the ECB lookup, route time is split into minutes per country, and two hours of each domestic
 * plane departure are moved to the arrival country before minutes become diet counts.
 * Destination-country diets are paid at that country's rate, the remaining foreign diets at the
 * cheapest other foreign country stayed in over 720 minutes, and the domestic entry gets the rest.
 * Each quantities entry receives its rate, currency, full reward and deductions; foreign diets are
 * converted and summed, and expenses outside EUR are converted with the trip's rates or the
 * previous day's rates.
 */
package com.valdador.businesstrip.settlement.croatia;

import com.valdador.businesstrip.config.Configuration;
import com.valdador.businesstrip.config.data.ActionConf;
import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.businesstrip.database.model.BusinessTripQuantities;
import com.valdador.businesstrip.database.model.BusinessTripRoute;
import com.valdador.businesstrip.dto.RateDto;
import com.valdador.businesstrip.exception.DMException;
import com.valdador.businesstrip.settlement.SettlementCountry;
import com.valdador.businesstrip.settlement.TripTimeCalculator;
import com.valdador.businesstrip.util.Exchange;
import com.valdador.businesstrip.util.ExchangeRateSource;
import com.valdador.businesstrip.util.Tools;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("croatiaForeignSettlementService")
public class CroatiaForeignSettlementServiceImpl extends CroatiaAbstractSettlementService {
    private static final Logger log = LoggerFactory.getLogger(CroatiaForeignSettlementServiceImpl.class);

    @Override
    public void calculate(BusinessTrip businessTrip, String currencyExchangeDate) throws Exception {
         /* pobrać kursy walut
          * wyliczyć czas w poszczególnych krajach
          * wyliczyć diety krajowe i zagraniczne
          * wyliczyć pozostałe rzeczy
         * */

        final JsonConf config = Configuration.getJsonConfigForDate(SettlementCountry.CROATIA, businessTrip.getData_powrotu());
        // The per-trip action config decides where exchange rates come from, both here and again
        // for expenses priced at the previous day's rate.
        final ActionConf actionConfig = Configuration.getActionConf(businessTrip.getNr_delegacji());

        // Non-blank country names from the quantities entries; they are passed to the time
        // calculator and used below to log settled countries that were not listed.
        final Set<String> destinationCountries = businessTrip.getIlosci().stream()
                .filter(c -> StringUtils.isNotBlank(c.getKraj()))
                .map(c -> c.getKraj())
                .collect(Collectors.toSet());
        final Set<String> currencyNames = Exchange.getCurrencyNamesForTrip(businessTrip, config);

        HashMap<String, RateDto> exchangeRates;
        final String exchangeRateSource = actionConfig.getExchangeSettings().getExchangeRateSource();
        // Any value other than the DATA_SOURCE name, null included, takes the ECB branch, which
        // also receives the configured currency name.
        if (ExchangeRateSource.DATA_SOURCE.name().equals(exchangeRateSource)) {
            final String dataSourceId = actionConfig.getExchangeSettings().getExchangeRateDataSourceId();
            exchangeRates = exchangeService.getRateFromDataSource(dataSourceId, getDataSourceInputParameters(businessTrip.getNr_delegacji()), currencyNames, parseDate(currencyExchangeDate));
        } else {
            exchangeRates = exchangeService.getLastECBExchanges(currencyNames, parseDate(currencyExchangeDate), config.getCurrencyName());
        }

        // Each country maps to a list of minute segments; the plane adjustment below writes into
        // these lists with set and may put new entries, so the map is changed in place before any
        // totals are taken.
        Map<String, List<Long>> minutesInCountries = TripTimeCalculator.calculateMinutesForeignDelegation(businessTrip.getTrasa(), destinationCountries, businessTrip.getData_powrotu(), config);

        // moving 2 hours of each plane departure from Croatia to the arrival country
        subtractTwoHoursFromDeparturePlaneTravelInCroatia(businessTrip.getTrasa(), config, minutesInCountries);

        // Logging only; nothing here affects the result.
        for (String country : minutesInCountries.keySet()) {
            if (!destinationCountries.contains(country)) {
                log.debug("UWAGA ZOSTAL ROZLICZONY KRAJ KTORY NIE JEST DOCELOWYM. KRAJ " + country);
            }
            log.debug("Kraj = " + country + ", ilosc minut = " + minutesInCountries.get(country).stream().mapToLong(l -> l).sum());
        }

        // minutes in all countries of the delegation
        long minutesInDelegation = minutesInCountries.values().stream()
                .flatMap(Collection::stream)
                .mapToLong(Long::longValue).sum();

        // Foreign minutes are every country except the domestic one, compared case-insensitively.
        final long minutesInForeignDelegation = minutesInCountries.entrySet().stream()
                .filter(entry -> !entry.getKey().equalsIgnoreCase(config.getDomesticCountryName()))
                .flatMap(entry -> entry.getValue().stream())
                .mapToLong(Long::longValue).sum();


        double allDietCount = calculateDietCountFromMinutes(minutesInDelegation);
        double foreignDietCount = calculateDietCountFromMinutes(minutesInForeignDelegation);
        // The domestic count is the difference of two rounded counts, not a count of domestic
        // minutes; e.g. 2000 minutes in all gives 1.5 diets, 1000 foreign minutes gives 1
        // (remainder over 720), so domestic gets 0.5.
        double domesticDietCount = allDietCount - foreignDietCount;

        double foreignDiet = 0;

        final String destinationCountry = businessTrip.getKraje_docelowe();
        // The destination is matched exactly against the map keys, unlike the case-insensitive
        // domestic comparisons, and a missing destination stops the settlement.
        if (!minutesInCountries.keySet().contains(destinationCountry)) {
            throw new DMException("Kraj docelowy nie znajduje się na odcinkach tras");
        }

        // Destination diets come from its own summed minutes and the rest of the foreign count is
        // paid elsewhere; e.g. 3000 foreign minutes is 2 diets, 1500 in the destination is 1,
        // leaving 1 remaining.
        Double dietCountInDestinationCountry = calculateDietCountFromMinutes(minutesInCountries.get(destinationCountry).stream().mapToLong(Long::longValue).sum());
        Double remainingDietsCount = foreignDietCount - dietCountInDestinationCountry;

        /**
         * Kraj o najniższej stawce diety, bez liczenia kraju krajowego i kraju docelowego. Jeśli nie przejechano
         * żadnych innych krajów bądź inne kraje mają nie więcej niż 720 minut, wybierany jest kraj docelowy.
         */
        final String countryWithLowestRateExcludingDestinationCountry = minutesInCountries.entrySet().stream()
                // skip domestic and destination country
                .filter(countryDiet -> !config.getDomesticCountryName().equalsIgnoreCase(countryDiet.getKey()) &&
                        !countryDiet.getKey().equals(destinationCountry))
                // sum minutes for each country
                .map(e -> Map.entry(e.getKey(), e.getValue().stream().mapToLong(Long::longValue).sum()))
                // minutes for country must be more than 720 minutes
                .filter(entry -> entry.getValue() > 720L)
                // try to parse double for diet rate for foreign country
                .map(e -> Map.entry(e.getKey(), Tools.round2(Tools.parseDouble(config.getZagranica().getDieta().get(e.getKey())[1]))))
                // find entry with minimal value
                .min(Map.Entry.comparingByValue())
                // return lowest rate country
                .map(Map.Entry::getKey).orElse(destinationCountry);


        for (BusinessTripQuantities businessTripQuantities : businessTrip.getIlosci()) {
            String countryName = businessTripQuantities.getKraj();
            if (StringUtils.isBlank(countryName)) {
                // nie rozliczamy kraju bez podanej nazwy
                continue;
            }
            log.debug("Rozliczenia kraju " + countryName);
            // A country absent from the minutes map is settled with a single zero segment, so its
            // minutes field is set to 0.
            List<Long> minutes = minutesInCountries.get(countryName);
            if (CollectionUtils.isEmpty(minutes)) {
                // gdy brak minut w delegacji dla kraju wpisujemy tam zero
                minutes = Arrays.asList(0L);
            }
            Long minutesInCountry = minutes.stream().mapToLong(l -> l).sum();
            businessTripQuantities.setMinuty_w_delegacji(minutesInCountry);

            Boolean distanceForDietExceeded = businessTrip.getCzy_przekroczono_dystans_dla_diety();

            log.debug("Rozliczenie diety dla kraju " + countryName + " ilosc minut " + minutes);
            // Entries whose country equals the domestic name ignoring case take the domestic
            // branch; all others are priced from the foreign diet table.
            if (!config.getDomesticCountryName().equalsIgnoreCase(countryName)) {
                // zagranica wartości liczone z tabeli
                String currencyName = config.getZagranica().getDieta().get(countryName)[0];
                if (exchangeRates.get(currencyName) == null) {
                    throw new DMException("Brak kursu potrzebnego do rozliczenia waluty " + currencyName);
                }
                RateDto exchangeRate = exchangeRates.get(currencyName);

                log.debug("Rozliczenie kraju zagranicznego, nazwa waluty: " + currencyName + " kurs walutowy: " + exchangeRate.getMid());

                businessTripQuantities.setWaluta(currencyName);
                // The mid rate and its effective date are stored on the entry so the converted
                // diet can be traced.
                businessTripQuantities.setKurs_walutowy(exchangeRate.getMid());
                businessTripQuantities.setData_kursu(exchangeRate.getEffectiveDate());
                double dietRateInCurrency = Tools.round2(Tools.parseDouble(config.getZagranica().getDieta().get(countryName)[1]));
                businessTripQuantities.setStawka_diety(dietRateInCurrency);

                log.debug("Stawka diety zagranicznej dla kraju " + countryName + " stawka = " + dietRateInCurrency);

                // diety kraju docelowego oraz pozostałe diety zagraniczne w stawce najtańszego kraju
                double foreignDietFullReward = 0;
                if (distanceForDietExceeded == null || distanceForDietExceeded) {
                    // A country can be both destination and cheapest country when no other country
                    // qualifies; then both parts add at its rate, e.g. 1 destination diet plus 1
                    // remaining at 50 gives 100.
                    if (countryName.equals(destinationCountry)) {
                        foreignDietFullReward += dietCountInDestinationCountry * dietRateInCurrency;
                    }
                    if (countryName.equals(countryWithLowestRateExcludingDestinationCountry)) {
                        foreignDietFullReward += remainingDietsCount * dietRateInCurrency;
                    }
                }
                // Foreign countries that are neither destination nor cheapest get a full reward of
                // 0 but still have deductions computed below.
                businessTripQuantities.setTripFullReward(Tools.round2(foreignDietFullReward));

                // Deductions are in the foreign currency and use the same rate as the full reward.
                double foreignDietRewardDeductions = calculateForeignCountryDeductions(config, businessTripQuantities, foreignDietFullReward, dietRateInCurrency);
                businessTripQuantities.setTripRewardDeductions(Tools.round2(foreignDietRewardDeductions));

                double foreignDietInCurrency = calculateDiet(businessTripQuantities, foreignDietFullReward, foreignDietRewardDeductions, dietRateInCurrency);
                // Each foreign diet is converted with its own mid rate and accumulated across all
                // foreign entries.
                foreignDiet += Tools.convertCurrency(foreignDietInCurrency, exchangeRate.getMid());
                log.debug("Dieta w walucie " + foreignDietInCurrency + ", dieta w walucie " + foreignDiet);
            } else {
                // krajowe wartości liczone automatycznie
                double dietRate = config.getKraj().getDieta();
                businessTripQuantities.setStawka_diety(dietRate);

                double tripFullReward = 0;
                if (distanceForDietExceeded == null || distanceForDietExceeded) {
                    // Uses the domestic share of diets derived above, priced by the inherited
                    // domestic rate for the return date.
                    tripFullReward = calculateDomesticDietFullAmount(domesticDietCount, businessTrip.getData_powrotu());
                }

                double tripRewardDeductions = calculateDomesticDietDeductions(businessTripQuantities, tripFullReward, businessTrip.getData_powrotu(), config);

                double diet = calculateDiet(businessTripQuantities, tripFullReward, tripRewardDeductions, dietRate);
                log.debug("Dieta krajowa " + diet + " stawka " + dietRate);

                // The trip's domestic diet is overwritten by each domestic entry, so with
                // duplicates the last one wins.
                businessTrip.setDieta_kraj(Tools.round2(diet));
                businessTripQuantities.setTripFullReward(Tools.round2(tripFullReward));
                businessTripQuantities.setTripRewardDeductions(Tools.round2(tripRewardDeductions));

                // Unlike the domestic service, there is no fallback when this currency name is
                // blank.
                businessTripQuantities.setWaluta(config.getCurrencyName());
            }
        }

        log.debug("Obliczona dieta zagraniczna = " + foreignDiet + " dieta krajowa " + businessTrip.getDieta_kraj());

        double kilometrageAllowance = calculateKilometrageAllowance(businessTrip);

        businessTrip.setMinuty_w_delegacji(minutesInDelegation);

        // Per-country totals are recorded after the plane adjustment, so they include the moved
        // two hours.
        businessTrip.setKraje_minuty(minutesInCountries.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream()
                .mapToLong(Long::longValue).sum())));
        businessTrip.setDieta_zagranica(Tools.round2(foreignDiet));

        businessTrip.setKilometrowka(Tools.round2(kilometrageAllowance));

        double sumOfSpendings = businessTrip.getWydatki().stream().mapToDouble(s -> {
            // EUR expenses are taken at 1.0 without conversion, matched case-insensitively.
            if (s.getWaluta().equalsIgnoreCase("EUR")) {
                s.setKurs(1.0);
                s.setKoszt_pln(s.getKoszt());
            } else {
                Double exchangeRate;
                // Expenses flagged for the previous day's rate fetch rates again for the day
                // before the expense date, one lookup per expense.
                if (s.getRateFromDayBefore() != null && s.getRateFromDayBefore()) {
                    if (ExchangeRateSource.DATA_SOURCE.name().equals(exchangeRateSource)) {
                        String dataSourceId = Configuration.getActionConf(businessTrip.getNr_delegacji()).getExchangeSettings().getExchangeRateDataSourceId();
                        exchangeRate = exchangeService.getRateFromDataSource(dataSourceId, getDataSourceInputParameters(businessTrip.getNr_delegacji()), currencyNames, parseDate(s.getData()).minusDays(1)).get(s.getWaluta()).getMid();
                    } else {
                        // Any failure here, the empty-rates case included, is rethrown as an
                        // unchecked RuntimeException carrying only the message, so it can leave
                        // the lambda.
                        try {
                            HashMap<String, RateDto> rates = exchangeService.getLastECBExchanges(currencyNames, parseDate(s.getData()).minusDays(1), config.getCurrencyName());
                            if (rates == null || rates.isEmpty()) {
                                throw new DMException("Brak kursu potrzebnego do rozliczenia");
                            }
                            exchangeRate = rates.get(s.getWaluta()).getMid();
                        } catch (Exception e) {
                            throw new RuntimeException(e.getMessage());
                        }
                    }
                } else {
                    // Other expenses use the rates fetched for the whole trip.
                    exchangeRate = exchangeRates.get(s.getWaluta()).getMid();
                }

                s.setKurs(exchangeRate);
                s.setKoszt_pln(Tools.convertCurrency(s.getKoszt(), exchangeRate));
            }
            return s.getKoszt_pln();
        }).sum();
        businessTrip.setSuma_wydatki(Tools.round2(sumOfSpendings));
    }

    /**
     * For every route with departure country Domestic, transport Plane and some arrival country,
     * 2 hours are subtracted from the Domestic country minutes (or all of them, if there are fewer)
     * and 2 hours are added to the arrival country.
     */
    private void subtractTwoHoursFromDeparturePlaneTravelInCroatia(SortedSet<BusinessTripRoute> trip, JsonConf config, Map<String, List<Long>> minutesInCountries) {
        // Missing inputs leave the minutes unchanged.
        if (trip == null || config == null || minutesInCountries == null) {
            return;
        }

        String domesticCountryName = config.getDomesticCountryName();
        String planeTransportName = config.getSrodekTransportuSamolotNazwa();

        // Without a domestic name or a plane transport name no route can qualify, so nothing is
        // moved.
        if (StringUtils.isBlank(domesticCountryName) || StringUtils.isBlank(planeTransportName)) {
            return; // Nie można kontynuować bez podstawowych wartości
        }

        final long minutesToSubtract = 2 * 60; // 2 hours changed to minutes

        // Each qualifying route is applied separately, so two plane departures from the domestic
        // country move 240 minutes.
        for (BusinessTripRoute route : trip) {
            if (route == null) {
                continue;
            }

            String wyjazdKraj = route.getWyjazd_kraj();
            String srodekTransportu = route.getSrodek_transportu();
            String przyjazdKraj = route.getPrzyjazd_kraj();

            // criteria for departure from Croatia by plane
            if (StringUtils.isNotBlank(wyjazdKraj) &&
                    wyjazdKraj.equalsIgnoreCase(domesticCountryName) &&
                    StringUtils.isNotBlank(srodekTransportu) &&
                    srodekTransportu.equalsIgnoreCase(planeTransportName) &&
                    StringUtils.isNotBlank(przyjazdKraj)) {

                // getting minutes from source country
                List<Long> domesticMinutes = minutesInCountries.get(domesticCountryName);
                if (domesticMinutes != null && !domesticMinutes.isEmpty()) {
                    // counting all minutes
                    long totalDomesticMinutes = domesticMinutes.stream().mapToLong(Long::longValue).sum();

                    // Minutes are taken from segments in order until 120 are removed; e.g.
                    // segments [50, 100] become [0, 30].
                    if (totalDomesticMinutes >= minutesToSubtract) {
                        // if there are 120 minutes than subtract 2 hours
                        long remainingToSubtract = minutesToSubtract;
                        for (int i = 0; i < domesticMinutes.size() && remainingToSubtract > 0; i++) {
                            long currentValue = domesticMinutes.get(i);
                            if (currentValue >= remainingToSubtract) {
                                // if there is enough minutes in current list
                                domesticMinutes.set(i, currentValue - remainingToSubtract);
                                remainingToSubtract = 0;
                            } else {
                                // if there is not enough minutes than set 0 and keep subtracting
                                domesticMinutes.set(i, 0L);
                                remainingToSubtract -= currentValue;
                            }
                        }
                    } else {
                        // if there are too little minutes set everything to 0
                        for (int i = 0; i < domesticMinutes.size(); i++) {
                            domesticMinutes.set(i, 0L);
                        }
                    }
                }

                // adding 120 minutes to destination country
                List<Long> arrivalCountryMinutes = minutesInCountries.get(przyjazdKraj);
                // The added minutes go into the first segment; a country with no list gets a new
                // one-segment list in the map, so it appears in the totals.
                if (arrivalCountryMinutes != null && !arrivalCountryMinutes.isEmpty()) {
                    // adding to first record
                    arrivalCountryMinutes.set(0, arrivalCountryMinutes.get(0) + minutesToSubtract);
                } else {
                    // if there is no list than create new one
                    arrivalCountryMinutes = new ArrayList<>();
                    arrivalCountryMinutes.add(minutesToSubtract);
                    minutesInCountries.put(przyjazdKraj, arrivalCountryMinutes);
                }

                log.debug("Odjęto 120 minut z kraju " + domesticCountryName + " i dodano do kraju " + przyjazdKraj + " dla odcinka trasy samolotem");
            }
        }
    }

    /**
     * A two-digit year pattern is tried first; a value with a four-digit year fails it and is
     * parsed with the second pattern, whose failure propagates to the caller.
     */
    private static LocalDate parseDate(String date) {
        try {
            return LocalDate.parse(date, DateTimeFormatter.ofPattern("yy-MM-dd"));
        } catch (Exception e) {
            return LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        }
    }

    /**
     * If full board ("calodobowe_wyzywienie") is provided by the employer, the deduction is the part of the
     * full reward exceeding the configured diet share.
     * <p>
     * Otherwise, each provided breakfast, dinner and supper is deducted as a configured percentage of the
     * diet rate (by default 15%, 30% and 30%).
     */
    private Double calculateForeignCountryDeductions(JsonConf config, BusinessTripQuantities businessTripQuantities, double tripFullReward, double dietRate) {
        // With full board the deduction is the part of the full reward above the configured share,
        // rounded to cents; e.g. reward 100 with share 0.25 deducts 75.
        double foreignDietRewardDeductions;
        if (Tools.isTak(businessTripQuantities.getCalodobowe_wyzywienie())) {
            log.debug("Pracodawaca zapewnił całodobowe wyzywyenie dla kraju " + businessTripQuantities);
            Double wysokosc_diety_gdy_zapewniony_posilek = config.getZagranica().getWysokosc_diety_gdy_pracodawca_zapewnil_posilek();
            foreignDietRewardDeductions = Math.round(tripFullReward * (1 - wysokosc_diety_gdy_zapewniony_posilek) * 100.0) / 100.0;
        } else {
            log.debug("Standardowe odliczenie ilości zapewnionych posiłków dla kraju " + businessTripQuantities);
            Integer percentageReductionForBreakfast = config.getZagranica().getProcentowe_zmniejszenie_diety_za_zapewnione_sniadanie();
            if (percentageReductionForBreakfast == null) {
                percentageReductionForBreakfast = 15;
            }
            // Meal deductions are count times a per-meal amount rounded to cents from the daily
            // rate, not from the full reward; e.g. rate 50 with 2 breakfasts at 15% deducts 2 ×
            // 7.50 = 15.00.
            foreignDietRewardDeductions = businessTripQuantities.getZapewnione_sniadania() * Tools.round2((percentageReductionForBreakfast / 100.0) * dietRate);

            Integer percentageReductionForDinner = config.getZagranica().getProcentowe_zmniejszenie_diety_za_zapewniony_obiad();
            if (percentageReductionForDinner == null) {
                percentageReductionForDinner = 30;
            }
            foreignDietRewardDeductions += businessTripQuantities.getZapewnione_obiady() * Tools.round2((percentageReductionForDinner / 100.0) * dietRate);

            Integer percentageReductionForSupper = config.getZagranica().getProcentowe_zmniejszenie_diety_za_zapewniona_kolacje();
            if (percentageReductionForSupper == null) {
                percentageReductionForSupper = 30;
            }
            foreignDietRewardDeductions += businessTripQuantities.getZapewnione_kolacje() * Tools.round2((percentageReductionForSupper / 100.0) * dietRate);
        }
        // The meal-based total is not rounded here; the caller rounds when storing it.
        return foreignDietRewardDeductions;
    }
}
