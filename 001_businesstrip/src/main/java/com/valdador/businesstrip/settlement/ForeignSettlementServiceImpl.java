/*
 * Settles a business trip that crosses borders. It splits the route's time by country, prices each
 * country's diet and lump sums in that country's currency, converts them to PLN, and writes
 * per-country and trip totals back onto the BusinessTrip. calculate drives all of it: it loads the
 * configuration, fetches rates once for the given exchange date and gets minutes per country from
 * TripTimeCalculator. It then walks the quantity entries, settling the entry named Polska with the
 * domestic rules inherited from AbstractSettlementService and every other country with the private
 * foreign helpers below. Expenses are converted last.
 */
package com.valdador.businesstrip.settlement;

import com.valdador.businesstrip.config.Configuration;
import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.businesstrip.database.model.BusinessTripQuantities;
import com.valdador.businesstrip.dto.RateDto;
import com.valdador.businesstrip.exception.DMException;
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

@Service("foreignSettlementService")
public class ForeignSettlementServiceImpl extends AbstractSettlementService {

    private static final Logger log = LoggerFactory.getLogger(ForeignSettlementServiceImpl.class);

    @Override
    public void calculate(BusinessTrip businessTrip, String currencyExchangeDate) throws Exception {
        // Rates and allowance tables come from the configuration that applies on the trip's return
        // date, not the departure date.
        JsonConf config = Configuration.getJsonConfigForDate(businessTrip.getData_powrotu());

        // Only countries named in non-blank quantity entries count as destinations. The set is
        // passed to the time calculator and is used below to flag settled countries that were
        // never listed.
        Set<String> destinationCountries = businessTrip.getIlosci().stream()
                .filter(c -> StringUtils.isNotBlank(c.getKraj()))
                .map(c -> c.getKraj()).collect(Collectors.toSet());

        // These currency names bound every rate request in this method, including the per-expense
        // requests below.
        Set<String> currencyNames = Exchange.getCurrencyNamesForTrip(businessTrip);

        String exchangeRateSource = Configuration.getActionConf().getExchangeSettings().getExchangeRateSource();

        // Any setting other than the DATA_SOURCE enum name, including null, falls back to NBP
        // rates.
        HashMap<String, RateDto> exchangeRates;
        if (ExchangeRateSource.DATA_SOURCE.name().equals(exchangeRateSource)) {
            String dataSourceId = Configuration.getActionConf().getExchangeSettings().getExchangeRateDataSourceId();
            exchangeRates = this.exchangeService.getRateFromDataSource(dataSourceId, getDataSourceInputParameters(),
					currencyNames, parseDate(currencyExchangeDate));
        } else {
            exchangeRates = this.exchangeService.getLastNbpExchanges(currencyNames, parseDate(currencyExchangeDate));
        }
        // Each country maps to a list of minute spans rather than one total, because the domestic
        // branch prices each span separately while the foreign branch sums them.
        Map<String, List<Long>> minutesInCountries = TripTimeCalculator.calculateMinutesForeignDelegation(businessTrip.getTrasa(),
                destinationCountries,
                businessTrip.getData_powrotu());
        // Diagnostics only: totals are logged per country, with a warning when the calculator gave
        // time to a country that no quantity entry names.
        for (String country : minutesInCountries.keySet()) {
            if (!destinationCountries.contains(country)) {
                log.debug("UWAGA ZOSTAL ROZLICZONY KRAJ KTORY NIE JEST DOCELOWYM. KRAJ " + country);
            }
            log.debug("Kraj = " + country + ", ilosc minut = " + minutesInCountries.get(country).stream().mapToLong(l -> l).sum());
        }
        // Running totals in PLN across all foreign countries; domestic amounts go straight onto
        // the trip instead.
        long minutesInDelegation = 0;
        double foreignDiet = 0;
        double foreignPublicTransport = 0;
        double foreignAccommodation = 0;
        double foreignCommutingToStation = 0;

        // Each non-blank entry is settled on its own, so two entries with the same country name
        // would each get that country's full minutes and both be added to the totals.
        for (BusinessTripQuantities destinationCountry : businessTrip.getIlosci()) {
            String countryName = destinationCountry.getKraj();
            if (StringUtils.isBlank(countryName)) {
                continue;
            }
            log.debug("Rozliczenia kraju " + countryName);
            List<Long> minutes = minutesInCountries.get(countryName);
            // A listed country with no time from the calculator is settled with zero minutes. Its
            // full diet is then zero, but the lump sums, which depend only on counts, are still
            // computed.
            if (CollectionUtils.isEmpty(minutes)) {
                minutes = Arrays.asList(0L);
            }
            Long minutesInCountry = minutes.stream().mapToLong(l -> l).sum();
            destinationCountry.setMinuty_w_delegacji(minutesInCountry);
            // Trip minutes add up only the listed countries, while kraje_minuty below keeps every
            // country the calculator returned.
            minutesInDelegation += minutesInCountry;

            log.debug("Rozliczenie diety dla kraju " + countryName + " ilosc minut " + minutes);

            // The domestic check ignores case. Every other name is looked up in the foreign table,
            // whose array holds the currency name at index 0, the diet rate at 1 and the
            // accommodation limit at 2.
            if (!countryName.equalsIgnoreCase("Polska")) {
                String currencyName = config.getZagranica().getDieta().get(countryName)[0];
                // A missing rate aborts the whole settlement rather than leaving this country
                // unconverted.
                if (exchangeRates.get(currencyName) == null) {
                    throw new DMException("Brak kursu potrzebnego do rozliczenia waluty " + currencyName);
                }
                RateDto exchangeRate = exchangeRates.get(currencyName);
                log.debug("Rozliczenie kraju zagranicznego, nazwa waluty: " + currencyName + " kurs walutowy: " + exchangeRate.getMid());
                destinationCountry.setWaluta(currencyName);
                destinationCountry.setKurs_walutowy(exchangeRate.getMid());
                destinationCountry.setData_kursu(exchangeRate.getEffectiveDate());

                // From here until conversion, amounts stay in the foreign currency. Only the
                // per-country sums added to the running totals are in PLN.
                double dietRateInCurrency = Tools.round2(Tools.parseDouble(config.getZagranica().getDieta().get(countryName)[1]));

                destinationCountry.setStawka_diety(dietRateInCurrency);
                log.debug("Stawka diety zagranicznej dla kraju " + countryName + " stawka = " + dietRateInCurrency);
                double foreignDietFullReward = calculateForeignCountryFullAmount(destinationCountry, minutesInCountry, dietRateInCurrency);

                destinationCountry.setTripFullReward(Tools.round2(foreignDietFullReward));

                // Deductions need both the full amount, for the full-board case, and the daily
                // rate, for per-meal cuts.
                double foreignDietRewardDeductions = calculateForeignCountryDeductions(config, destinationCountry, foreignDietFullReward, dietRateInCurrency);

                destinationCountry.setTripRewardDeductions(Tools.round2(foreignDietRewardDeductions));

                // The diet in the currency is converted with the mid rate and added unrounded; it
                // is rounded only once the trip total is set.
                double foreignDietInCurrency = calculateDiet(destinationCountry, foreignDietFullReward, foreignDietRewardDeductions, dietRateInCurrency);

                foreignDiet += Tools.convertCurrency(foreignDietInCurrency, exchangeRate.getMid());

                log.debug("Dieta w walucie " + foreignDietInCurrency + ", dieta w pln " + foreignDiet);

                // The accommodation limit is read without the rounding applied to the diet rate.
                double accommodationRate = Tools.parseDouble(config.getZagranica().getDieta().get(countryName)[2]);
                double accommodationAllowanceInCurrency = calculateForeignAccommodationAllowance(destinationCountry.getNiezapewnione_noclegi(),
                        accommodationRate);
                destinationCountry.setRyczalt_noclegi(accommodationAllowanceInCurrency);
                // Unlike the diet, each lump sum is rounded per country after conversion, so these
                // trip totals are sums of rounded PLN values.
                foreignAccommodation+=Tools.round2(Tools.convertCurrency(accommodationAllowanceInCurrency, exchangeRate.getMid()));

                // The public transport and station-commute lump sums are based on the diet rate,
                // not the accommodation limit.
                double publicTransportAllowanceInCurrency = calculateForeignPublicTransportAllowance(destinationCountry.getNiezapewnione_doby_komunikacji_miejskiej(), dietRateInCurrency);
                destinationCountry.setRyczalt_doby_kom_miejskiej(publicTransportAllowanceInCurrency);
                foreignPublicTransport+= Tools.round2(Tools.convertCurrency(publicTransportAllowanceInCurrency, exchangeRate.getMid()));
                double commutingToStationAllowanceInCurrency = calculateForeignCommutingToStationAllowance(destinationCountry.getNiezapewnione_przejazdy_do_z_dworca(), dietRateInCurrency);
                destinationCountry.setRyczalt_przejazdy_do_z_dworca(commutingToStationAllowanceInCurrency);
                foreignCommutingToStation+=Tools.round2(Tools.convertCurrency(commutingToStationAllowanceInCurrency, exchangeRate.getMid()));
            } else {
                // The Polska entry uses the domestic rate and the base-class rules, with no
                // currency conversion.
                double dietRate = config.getKraj().getDieta();
                destinationCountry.setStawka_diety(dietRate);
                // Each minute span is priced separately and the amounts are summed, so two short
                // domestic legs are not merged into one longer period.
                double tripFullReward = minutes.stream().mapToDouble(time -> calculatePolandDietFullAmount(time, businessTrip.getData_powrotu())).sum();
                double tripRewardDeductions = calculatePolandDietDeductions(destinationCountry, tripFullReward, businessTrip.getData_powrotu());
                double diet = calculateDiet(destinationCountry, tripFullReward, tripRewardDeductions, dietRate);
                log.debug("Dieta krajowa " + diet + " stawka " + dietRate);
                // These trip fields are set, not added to, so with several entries named Polska
                // the last one processed wins.
                businessTrip.setDieta_kraj(Tools.round2(diet));
                destinationCountry.setTripFullReward(Tools.round2(tripFullReward));
                destinationCountry.setTripRewardDeductions(Tools.round2(tripRewardDeductions));
                destinationCountry.setWaluta(config.getNazwaPolskiejWaluty());

                double publicTransportAllowance = calculatePolandPublicTransportAllowance(destinationCountry, businessTrip.getData_powrotu());
                destinationCountry.setRyczalt_doby_kom_miejskiej(publicTransportAllowance);

                double accommodationAllowance;
                accommodationAllowance = calculatePolandAccommodationAllowance(destinationCountry, businessTrip.getData_powrotu());
                destinationCountry.setRyczalt_noclegi(accommodationAllowance);
                businessTrip.setRyczalt_srodki_miejskie_kraj(Tools.round2(publicTransportAllowance));
                businessTrip.setRyczalt_noclegi_kraj(Tools.round2(accommodationAllowance));
            }
        }
        log.debug("Obliczona dieta zagraniczna = " + foreignDiet + " dieta krajowa " + businessTrip.getDieta_kraj());
        log.debug("Ryczalt srodki miejskie " + foreignPublicTransport + "  ryczalt za noclegi " + foreignAccommodation + " ryczalt za dojazdy do z dworca " + foreignCommutingToStation);

        // Kilometrage comes from the base class and does not depend on the per-country loop.
        double kilometrageAllowance = calculateKilometrageAllowance(businessTrip);

        businessTrip.setMinuty_w_delegacji(minutesInDelegation);
        // Each country's span list collapses into one sum. toMap meets no duplicate keys because
        // its source is already a map.
        businessTrip.setKraje_minuty(minutesInCountries.entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey(),
                        entry -> entry.getValue().stream().mapToLong(Long::longValue).sum())));

        businessTrip.setDieta_zagranica(Tools.round2(foreignDiet));
        businessTrip.setRyczalt_noclegi_zagranica(Tools.round2(foreignAccommodation));
        businessTrip.setRyczalt_srodki_miejskie_zagranica(Tools.round2(foreignPublicTransport));
        businessTrip.setRyczalt_za_przejazdy_do_z_dworca(Tools.round2(foreignCommutingToStation));
        businessTrip.setKilometrowka(Tools.round2(kilometrageAllowance));

        // A PLN expense, matched ignoring case, gets rate 1 and its cost copied. Any other expense
        // takes a mid rate. The rate and PLN cost are stored on each expense before the PLN costs
        // are summed.
        double sumOfSpendings = businessTrip.getWydatki().stream().mapToDouble(s -> {
            if (s.getWaluta().equalsIgnoreCase("PLN")) {
                s.setKurs(1.);
                s.setKoszt_pln(s.getKoszt());
            } else {
                Double exchangeRate;
                // Only an explicit true selects the previous day's rate; null or false uses the
                // rates fetched for the settlement's exchange date.
                if (s.getRateFromDayBefore() != null && s.getRateFromDayBefore()) {

                    if (ExchangeRateSource.DATA_SOURCE.name().equals(exchangeRateSource)) {
                        String dataSourceId = Configuration.getActionConf().getExchangeSettings().getExchangeRateDataSourceId();
                        // The expense date minus one day is the rate date; rates for all trip
                        // currencies are requested and only this expense's currency is kept.
                        exchangeRate = this.exchangeService.getRateFromDataSource(dataSourceId, getDataSourceInputParameters(),
								currencyNames, parseDate(s.getData()).minusDays(1)).get(s.getWaluta()).getMid();
                    } else {
                        try {
                            HashMap<String, RateDto> rates = this.exchangeService.getLastNbpExchanges(currencyNames, parseDate(s.getData()).minusDays(1));
                            // A null or empty NBP result is reported as a missing rate.
                            if (rates == null || rates.isEmpty()) {
                                throw new DMException("Brak kursu potrzebnego do rozliczenia");
                            } else {
                                exchangeRate = rates.get(s.getWaluta()).getMid();
                            }
                        } catch (Exception e) {
                            // Checked exceptions cannot leave the mapToDouble lambda, so any
                            // failure here, including the DMException above, is rethrown as a
                            // RuntimeException carrying only the message.
                            throw new RuntimeException(e.getMessage());

                        }
                    }
                } else {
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
     * Tries a two-digit year first, which lands in 2000 to 2099. A four-digit year cannot match
     * the yy pattern, which reads exactly two digits, so it falls through to the second pattern.
     * Any other format fails with the fallback's DateTimeParseException.
     */
    private static LocalDate parseDate(String date) {
        try {
            return LocalDate.parse(date, DateTimeFormatter.ofPattern("yy-MM-dd"));
        } catch (Exception e) {
            return LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        }
    }

    /**
     * Stops an entry named polska, in any case, from being priced by the foreign rules, then
     * delegates to calculateForeignDietAmount.
     */
    private Double calculateForeignCountryFullAmount(BusinessTripQuantities targetCountry, long countryTripMinutes, double rate) throws DMException {
        if (targetCountry.getKraj().equalsIgnoreCase("polska")) {
            throw new DMException("Polska nie jest rozliczana tak samo jak delegacja zagraniczna.");
        }
        return calculateForeignDietAmount(countryTripMinutes, rate);
    }

    /**
     * With the full-board flag set, the deduction is the share of the full amount that the
     * configured fraction does not keep, rounded to cents: full 120 with fraction 0.25 deducts 90.
     * Otherwise each provided breakfast removes 15 percent of the daily rate and each lunch or
     * dinner 30 percent. At rate 60 that is 9 and 18, so 2 breakfasts and 1 dinner deduct 36.
     */
    public Double calculateForeignCountryDeductions(JsonConf config, BusinessTripQuantities bt, double tripFullReward, double rate) {
        double deductions = 0.;
        if (Tools.isTak(bt.getCalodobowe_wyzywienie())) {
            log.debug("Pracodawaca zapewnił całodobowe wyzywyenie dla kraju " + bt);
            Double wysokosc_diety_gdy_zapewniony_posilek = config.getZagranica().getWysokosc_diety_gdy_pracodawca_zapewnil_posilek();
            deductions = Math.round(tripFullReward * (1 - wysokosc_diety_gdy_zapewniony_posilek) * 100) / 100.;
        } else {
            log.debug("Standardowe odliczenie ilości zapewnionych posiłków dla kraju " + bt);
            deductions = bt.getZapewnione_sniadania() * Tools.round2(0.15 * rate);
            deductions += bt.getZapewnione_obiady() * Tools.round2(0.3 * rate);
            deductions += bt.getZapewnione_kolacje() * Tools.round2(0.3 * rate);
        }
        return deductions;
    }

    /**
     * Each whole 24-hour day earns the full rate. Leftover minutes add a third of the rate up to 8
     * hours, half from over 8 up to 12 hours, and the full rate beyond 12. At rate 60, 1920
     * minutes is 1 day plus 480 minutes, giving 60 + 20 = 80; 2000 minutes leaves 560 and gives
     * 90.
     */
    private double calculateForeignDietAmount(long minutes, double rate) {
        long allDays = minutes / (60 * 24);
        long remainingMinutes = minutes % (60 * 24);
        double diet = allDays * rate;
        if (remainingMinutes > 0 && remainingMinutes <= 480) {
            diet += Tools.round2(rate / 3.);
        } else if (remainingMinutes > 480 && remainingMinutes <= 720) {
            diet += Tools.round2(rate / 2.);
        } else if (remainingMinutes > 720) {
            diet += rate;
        }
        return Tools.round2(diet);
    }

    /**
     * Ten percent of the diet rate per day without provided transport: 3 days at rate 60 gives 18.
     */
    private double calculateForeignPublicTransportAllowance(int nonProvidedDays, double rate) {
        double amount = nonProvidedDays * 0.1 * rate;
        return Tools.round2(amount);
    }

    /**
     * A quarter of the limit per night not provided: 2 nights with a limit of 100 give 50.
     */
    private double calculateForeignAccommodationAllowance(int nonProvidedAccommodations, double limit) {
        double amount = nonProvidedAccommodations * limit * 0.25;
        return Tools.round2(amount);
    }

    /**
     * The count is a Double, so a fractional count scales the diet rate in proportion: 1.5 at rate
     * 60 gives 90.
     */
    private double calculateForeignCommutingToStationAllowance(Double nonProvidedCommuting, double rate) {

        double amount = nonProvidedCommuting * rate;

        return Tools.round2(amount);

    }

}
