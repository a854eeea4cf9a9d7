/*
 * Runs businessTrip/settle end to end for foreign trips under Polish rules and for Croatian trips,
 * and checks the computed amounts against figures worked out by hand. A RateServer built from
 * rates.csv is started once, and both rate URLs point to it through system properties set before
 * the host starts. The config folder is seeded with the two Polish configs and the Croatian one.
 * Each test saves an action configuration through conf, which takes the rate date from the process
 * variable data_rozliczenia that start writes, then posts a trip from berlinTrip or londonTrip. It
 * reads the results from the answer or from the roz_del tables. All tests share one host, one
 * database and process proc_1, and each uses its own trip ids.
 */
package com.valdador.businesstrip;

import static com.valdador.businesstrip.HostTestSupport.saveActionConf;
import static com.valdador.businesstrip.HostTestSupport.settle;
import static com.valdador.businesstrip.HostTestSupport.settleRequest;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;

import hoststub.Host;
import hoststub.RateServer;

/**
 * J5 to J8: foreign trips under Polish rules at NBP rates or rates of a host data source, trips
 * under Croatian rules (config-croatia.json), foreign ones at ECB rates; rates.csv on the stand-in.
 */
class ForeignAndCroatiaSettlementTest {

    /**
     * Serves the rates of rates.csv at getBaseUrl for both the NBP and the ECB URL; it is started
     * once for the class and stopped in stop.
     */
    private static RateServer rates;
    private static MockMvc mvc;

    @BeforeAll
    static void start() throws Exception {
        // getResource returns null for a missing resource, so without rates.csv on the class path
        // toURI throws and no test runs.
        rates = RateServer.start(Path.of(ForeignAndCroatiaSettlementTest.class.getResource("/rates.csv").toURI()));
        // Set before HostTestSupport.start so they are in place when the host and plug-in come up;
        // stop clears them so other test classes in the same JVM do not inherit them.
        System.setProperty("nbp.api.url", rates.getBaseUrl());
        System.setProperty("ecb.api.url", rates.getBaseUrl());
        // the config manager holds the bundled Polish configs and the Croatian one
        Path work = Files.createTempDirectory("host");
        // The folder is named after the plug-in key; the fresh temporary folder means Files.copy
        // never meets an existing target.
        Path configs = Files.createDirectories(work.resolve("config/" + HostTestSupport.KEY));
        // Each pair is a resource path and a target file name: the first Polish config is stored
        // under the plain name config, the others under Config- names.
        for (String[] file : new String[][] { { "/config/Config-2022-11-29.json", "config" },
                { "/config/Config-2023-01-17.json", "Config-2023-01-17.json" }, { "/config-croatia.json", "Config-HR.json" } }) {
            // A missing resource gives a null stream, and Files.copy then throws a
            // NullPointerException; try-with-resources closes each stream after copying.
            try (InputStream in = ForeignAndCroatiaSettlementTest.class.getResourceAsStream(file[0])) {
                Files.copy(in, configs.resolve(file[1]));
            }
        }
        // The host starts on this prepared work folder, so its config manager finds the copied
        // files.
        HostTestSupport.start(work.toFile());
        mvc = HostTestSupport.mvc();
        // the rate date: Monday 2023-03-13 less one day (ile_dni_odjac_od_daty_pola), Sunday 2023-03-12
        Host.get().getContexts().write("proc_1", Map.of("data_rozliczenia", "2023-03-13"));
    }

    @AfterAll
    static void stop() {
        // Only the rate server and the two properties are cleaned up here; the host and its
        // in-memory database stay up.
        rates.stop();
        System.clearProperty("nbp.api.url");
        System.clearProperty("ecb.api.url");
    }

    /**
     * Starts from the defaults of HostTestSupport.actionConf and switches the rate date to
     * FROM_FIELD, read from data_rozliczenia (2023-03-13, set in start). Tests that need another
     * date type or rate source change the returned map before saving it.
     */
    private static Map<String, Object> conf(String id, String type, String country) {
        Map<String, Object> conf = HostTestSupport.actionConf(id, type, country);
        exchange(conf).put("exchangeRateDateType", "FROM_FIELD");
        exchange(conf).put("idReadFieldName", "data_rozliczenia");
        return conf;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> exchange(Map<String, Object> conf) {
        return (Map<String, Object>) conf.get("exchangeForForeignBusinessTripsSettlement");
    }

    /**
     * Adds the two country fields to a plain route row with km 0. border is split at fixed
     * positions like the dates, so 2023-03-06 12:00 gives 2023-03-06 and 12:00. A null border, as
     * for the flights in londonTrip, leaves both crossing fields out.
     */
    private static Map<String, Object> route(int lp, String from, String fromCountry, String departure, String to, String toCountry,
            String arrival, String transport, String border) {
        Map<String, Object> row = HostTestSupport.route(lp, from, departure, to, arrival, transport, "0");
        row.put("wyjazd_kraj", fromCountry);
        row.put("przyjazd_kraj", toCountry);
        if (border != null) {
            row.put("data_przekroczenia_granicy", border.substring(0, 10));
            row.put("godzina_przekroczenia_granicy", border.substring(11));
        }
        return row;
    }

    private static Map<String, Object> spending(String name, double cost, String currency) {
        // Each spending is dated 2023-03-07 with rateFromDayBefore false; Map.of makes the row
        // immutable and rejects null values.
        return Map.of("nazwa_wydatku", name, "koszt", cost, "waluta", currency, "data", "2023-03-07", "rateFromDayBefore", false);
    }

    /** Warszawa - Berlin by train and back, borders at 12:00: Polska 240 + 240 minutes, the country 120 + 4080 + 120 = 4320. */
    private static Map<String, Object> berlinTrip(String id, String country) {
        // country is used both for the route ends abroad and as kraj of the second quantity row,
        // so the refusal test can swap in USA and get a currency without a rate.
        Map<String, Object> request = settleRequest(id, "zagranica", "2023-03-06", "2023-03-09",
                List.of(route(1, "Warszawa", "Polska", "2023-03-06 08:00", "Berlin", country, "2023-03-06 14:00", "Pociąg", "2023-03-06 12:00"),
                        route(2, "Berlin", country, "2023-03-09 10:00", "Warszawa", "Polska", "2023-03-09 16:00", "Pociąg", "2023-03-09 12:00")),
                List.of(Map.of("kraj", "Polska"),
                        Map.of("kraj", country, "zapewnione_sniadania", 1, "niezapewnione_noclegi", 2, "niezapewnione_przejazdy_do_z_dworca", "1")));
        // Replaces the empty list from settleRequest: the EUR item is converted and the PLN item
        // counts as is, 20 × 4.6812 + 15 = 108.62 in the first test.
        request.put("spendingsData", List.of(spending("Taksówka", 20, "EUR"), spending("Parking", 15, "PLN")));
        // The amount and currency arrays have the same shape, one row with one entry: 300 EUR.
        request.put("advanceAmounts", new Double[][] { { 300.0 } });
        request.put("advanceCurrencies", new String[][] { { "EUR" } });
        return request;
    }

    /**
     * By plane to London and Munich, by train (borders at 10:00) to Vienna and Zagreb. Minutes:
     * Hrvatska 120, Velika Britanija 120 + 120 + 3060 = 3300, Njemačka 1020 + 120, Austrija 120 +
     * 1200 + 120; the plane from Hrvatska moves 120: Hrvatska 0, Velika Britanija 3420.
     */
    private static Map<String, Object> londonTrip(String id, String destination) {
        // Flights carry no border time (null), while trains cross at 10:00. destination goes into
        // baseData.kraje_docelowe, so the refusal test can name a country that no route reaches.
        Map<String, Object> request = settleRequest(id, "zagranica", "2023-03-06", "2023-03-10",
                List.of(route(1, "Zagreb", "Hrvatska", "2023-03-06 08:00", "London", "Velika Britanija", "2023-03-06 10:00", "Zrakoplov", null),
                        route(2, "London", "Velika Britanija", "2023-03-08 13:00", "München", "Njemačka", "2023-03-08 15:00", "Zrakoplov", null),
                        route(3, "München", "Njemačka", "2023-03-09 08:00", "Wien", "Austrija", "2023-03-09 12:00", "Vlak", "2023-03-09 10:00"),
                        route(4, "Wien", "Austrija", "2023-03-10 08:00", "Zagreb", "Hrvatska", "2023-03-10 12:00", "Vlak", "2023-03-10 10:00")),
                List.of(Map.of("kraj", "Hrvatska"), Map.of("kraj", "Velika Britanija", "zapewnione_sniadania", 1),
                        Map.of("kraj", "Njemačka"), Map.of("kraj", "Austrija")));
        // settleRequest stores baseData as a LinkedHashMap, so it can be changed in place.
        @SuppressWarnings("unchecked")
        Map<String, Object> base = (Map<String, Object>) request.get("baseData");
        base.put("kraje_docelowe", destination);
        request.put("spendingsData", List.of(spending("Taxi", 30, "GBP"), spending("Vlak", 12, "EUR")));
        return request;
    }

    private static double advanceInPln(String id) {
        // queryForObject expects exactly one row, so no advance row, or more than one for the
        // trip, makes it throw instead of returning a value.
        return Host.get().getJdbc().getJdbcTemplate().queryForObject("select plnAmount from roz_del_zaliczki where nr_delegacji = ?", Double.class, id);
    }

    @Test
    void settlesPolishForeignTripAtNbpMidRateOfTheDateFromTheField() throws Exception {
        saveActionConf(conf("Z/1/2023", "zagranica", "POLAND"));

        Map<String, Object> answer = settle(mvc, berlinTrip("Z/1/2023", "Niemcy"));

        // Passing the whole answer as the failure message shows the plug-in's error text if
        // success is not true.
        assertEquals(true, answer.get("success"), String.valueOf(answer));
        Map<?, ?> data = (Map<?, ?>) answer.get("data");
        // NBP EUR 4.6812 of 2023-03-10, the last on or before 2023-03-12
        // 3 diets * 49 EUR less 15% of 49 for the breakfast = 139.65 * 4.6812 = 653.72958
        assertEquals("653.73", data.get("dieta_zagranica"));
        // 2 nights * 25% of the 150 EUR limit = 75 * 4.6812
        assertEquals("351.09", data.get("ryczalt_noclegi_zagranica"));
        // 1 commute not provided: a diet, 49 * 4.6812 = 229.3788
        assertEquals("229.38", data.get("niezapewnione_przejazdy_do_z_dworca"));
        // Polska 480 minutes: half the 45 PLN diet
        assertEquals("22.5", data.get("dieta_kraj"));
        // 480 minutes in Polska plus 4320 abroad.
        assertEquals("4800", data.get("minuty_w_delegacji"));
        // 20 * 4.6812 = 93.624 + 15
        assertEquals("108.62", data.get("suma_wydatki"));
        // 300 * 4.6812
        assertEquals(1404.36, advanceInPln("Z/1/2023"), 1e-9);
    }

    @Test
    @SuppressWarnings("unchecked")
    void settlesNewTripFromAdvanceAtRateOfTheRequestsAdvanceDate() throws Exception {
        Map<String, Object> conf = conf("Z/4/2023", "zagranica", "POLAND");
        // conf returns a fresh map, so switching to FROM_ADVANCE affects only this trip; the date
        // then comes from data_wydania_zaliczki (2023-03-09) instead of data_rozliczenia.
        exchange(conf).put("exchangeRateDateType", "FROM_ADVANCE");
        saveActionConf(conf);
        Map<String, Object> request = berlinTrip("Z/4/2023", "Niemcy");
        ((Map<String, Object>) request.get("baseData")).put("data_wydania_zaliczki", "2023-03-09");

        Map<?, ?> data = (Map<?, ?>) settle(mvc, request).get("data");

        // the first settle of a new trip: NBP EUR 4.66 of the request's advance date; 139.65 * 4.66 = 650.769
        assertEquals("650.77", data.get("dieta_zagranica"));
    }

    @Test
    void settlesPolishForeignTripWithRatesFromDataSource() throws Exception {
        // Table A has one row before and one after the rate date, and table B has a row on the
        // same day with its own rate, so taking the wrong table or a later day would change the
        // 631.22 expected below.
        Host.get().getJdbc().getJdbcTemplate().execute("create table kursy (tabela char(1), symbol char(3), data date, kurs decimal(9, 4));"
                + "insert into kursy values ('A', 'EUR', '2023-03-10', 4.52), ('A', 'EUR', '2023-03-13', 4.8), ('B', 'EUR', '2023-03-10', 9.99)");
        // The query aliases its columns to date, symbol and rate, and returns the newest row on or
        // before :date for the given :tabela and :symbol.
        Host.get().getJdbc().update("insert into datasources values ('kursy', :query)", Map.of("query", "select data as \"date\", symbol,"
                + " kurs as rate from kursy where tabela = :tabela and symbol = :symbol and data <= :date order by data desc limit 1"));
        Map<String, Object> conf = conf("Z/2/2023", "zagranica", "POLAND");
        // The two parameter lists go together by position: tabela gets A. The data source id kursy
        // matches the row inserted above.
        exchange(conf).putAll(Map.of("exchangeRateSource", "DATA_SOURCE", "exchangeRateDataSourceId", "kursy",
                "datasourceInputParametersId", List.of("tabela"), "datasourceInputParametersValue", List.of("A")));
        saveActionConf(conf);

        Map<?, ?> data = (Map<?, ?>) settle(mvc, berlinTrip("Z/2/2023", "Niemcy")).get("data");

        // table A, the last day on or before 2023-03-12: 4.52 of 2023-03-10; 139.65 * 4.52 = 631.218
        assertEquals("631.22", data.get("dieta_zagranica"));
        // 300 * 4.52
        assertEquals(1356.0, advanceInPln("Z/2/2023"), 1e-9);
    }

    @Test
    void settlesCroatianDomesticTripByCroatianDayCount() throws Exception {
        saveActionConf(conf("HR/1/2023", "kraj", "CROATIA"));
        // Domestic routes carry no country fields, so HostTestSupport.route is used directly.
        // 07:00 on 2023-05-15 to 17:00 on 2023-05-17 is 2880 + 600 = 3480 minutes.
        Map<String, Object> answer = settle(mvc, settleRequest("HR/1/2023", "kraj", "2023-05-15", "2023-05-17",
                List.of(HostTestSupport.route(1, "Zagreb", "2023-05-15 07:00", "Split", "2023-05-15 12:00", "Vlak", "0"),
                        HostTestSupport.route(2, "Split", "2023-05-17 08:00", "Zagreb", "2023-05-17 17:00", "Vlak", "0")),
                List.of(Map.of("zapewnione_sniadania", 1, "niezapewnione_noclegi", 2, "niezapewnione_doby_komunikacji_miejskiej", 2))));

        assertEquals(true, answer.get("success"), String.valueOf(answer));
        Map<?, ?> data = (Map<?, ?>) answer.get("data");
        // 2 days and 600 minutes: 2.5 diets (8 to 12 hours is a half) * 30 EUR = 75 less 10% of 30 for the breakfast
        assertEquals("72.0", data.get("dieta_kraj"));
        assertEquals("3480", data.get("minuty_w_delegacji"));
        // no lump sums for nights or city transport
        assertEquals("null", data.get("ryczalt_noclegi_kraj"));
        assertEquals("null", data.get("ryczalt_srodki_miejskie_kraj"));
    }

    @Test
    void settlesCroatianForeignTripAtEcbRatesWithDestinationAndCheapestCountry() throws Exception {
        saveActionConf(conf("HR/2/2023", "zagranica", "CROATIA"));
        Map<String, Object> request = londonTrip("HR/2/2023", "Velika Britanija");
        // Overrides the advance that londonTrip leaves unset; 100 EUR in the domestic currency is
        // checked unconverted at the end.
        request.put("advanceAmounts", new Double[][] { { 100.0 } });
        request.put("advanceCurrencies", new String[][] { { "EUR" } });

        Map<String, Object> answer = settle(mvc, request);

        assertEquals(true, answer.get("success"), String.valueOf(answer));
        Map<?, ?> data = (Map<?, ?>) answer.get("data");
        // ECB 2023-03-10: 4.6812 / 5.4 = 0.8669 GBP per EUR. 6000 minutes abroad: 4 diets; Velika Britanija
        // 3420: 2.5 * 58 GBP = 145 less 10% of 58 for the breakfast = 139.2 / 0.8669 = 160.5722 EUR; the
        // other 1.5 at the cheapest other country over 720 minutes, Njemačka 50 EUR (not Austrija 55): 75
        assertEquals("235.57", data.get("dieta_zagranica"));
        // The 120 Hrvatska minutes move to Velika Britanija with the flight, leaving no domestic
        // diet.
        assertEquals("0.0", data.get("dieta_kraj"));
        // 0 + 3420 + 1140 + 1440 = 6000, the per-country minutes checked below.
        assertEquals("6000", data.get("minuty_w_delegacji"));
        // 30 GBP / 0.8669 = 34.6061 + 12 EUR
        assertEquals("46.61", data.get("suma_wydatki"));
        // One row per country, ordered by name. dieta_pelna_w_walucie holds the amount before the
        // breakfast deduction: 145 GBP, not 139.2.
        assertEquals(List.of("Austrija 1440 0.0", "Hrvatska 0 0.0", "Njemačka 1140 75.0", "Velika Britanija 3420 145.0"),
                Host.get().getJdbc().getJdbcTemplate().queryForList("select kraj || ' ' || minuty_w_delegacji || ' ' || dieta_pelna_w_walucie"
                        + " from roz_del_ilosci where nr_delegacji = 'HR/2/2023' order by kraj", String.class));
        // an advance in the domestic euro counts as it is
        assertEquals(100.0, advanceInPln("HR/2/2023"), 1e-9);
    }

    @Test
    void refusesMissingRateUnreachedCroatianDestinationAndUnknownRateDateType() throws Exception {
        Map<String, Object> conf = conf("Z/3/2023", "zagranica", "POLAND");
        saveActionConf(conf);
        // no USD in the CSV, neither in table A nor in table B
        Map<String, Object> answer = settle(mvc, berlinTrip("Z/3/2023", "USA"));
        // USD fails under NBP rates.
        assertEquals(false, answer.get("success"));
        assertEquals("Brak kursu potrzebnego do rozliczenia waluty USD", answer.get("message"));

        // A Croatian trip whose destination Mađarska lies on no route segment is refused with its
        // own message.
        saveActionConf(conf("HR/3/2023", "zagranica", "CROATIA"));
        answer = settle(mvc, londonTrip("HR/3/2023", "Mađarska"));
        assertEquals("Kraj docelowy nie znajduje się na odcinkach tras", answer.get("message"));

        // conf is still the Z/3/2023 map saved above, so the exchange map is changed in place and
        // saved again with an unknown date type.
        exchange(conf).put("exchangeRateDateType", "WCZORAJ");
        saveActionConf(conf);
        assertEquals("exchange.errorMsg.wrongExchangeRateDateTypeParam", settle(mvc, berlinTrip("Z/3/2023", "Niemcy")).get("message"));
        // No roz_del row exists for Z/3/2023 or HR/3/2023, so none of the three refused settles
        // stored a trip.
        assertEquals(0, Host.get().getJdbc().getJdbcTemplate().queryForObject("select count(*) from roz_del where nr_delegacji like '%/3/2023'", Integer.class));
    }
}
