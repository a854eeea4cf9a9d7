/*
 * Tests DelegationBeforeSave against a stubbed host: a local rate server answers NBP queries from
 * nbp-rates.csv, the host runs on an in-memory H2 database with this plug-in loaded, and MockMvc
 * drives the plug-in's own web context. The first test stores the action configuration, settles a
 * trip through /businessTrip/settle, then saves it to the process twice and compares the process
 * variables after each save. The second test calls beforeWriteToProcess directly on a hand-built
 * variable map and trip. The rate server, system properties and host are static, set up once in
 * start and shared by both tests.
 */
package com.valdador.client.processes.delegations.automatictasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.google.gson.GsonBuilder;
import com.valdador.businesstrip.config.ConfigurationService;
import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.businesstrip.database.model.BusinessTripSpendings;
import com.valdador.businesstrip.dto.ActionConfDto;

import hoststub.Host;
import hoststub.RateServer;

/** J15, J16: 001's saveToProcess runs this plug-in's DelegationBeforeSave (delegation-before-save.json, nbp-rates.csv). */
class DelegationBeforeSaveTest {

    /**
     * Plug-in key used to fetch this plug-in's Spring context from the host.
     */
    private static final String KEY = "com.valdador.plugin-business-trip";
    private static RateServer rates;
    private static MockMvc mvc;

    /** The costs table mapped onto this plug-in's variables; the rate date is the day before data_kursu_pola. */
    private static final String ACTION_CONF = """
        {"inputParams": {"id": "D/5/2023"},
         "outputParams": {"summaryTableParams": {"nr_delegacji": "nr_delegacji_podsum"}, "costsTableParams": {"nr_delegacji": "id_delegacji_tko",
           "opis_linii": "opis_linii", "kwota_w_walucie": "kwota_brutto_w_walucie", "waluta": "waluta_kosztu", "kurs_waluty": "kurs_waluty_kosztu"}},
         "otherParams": {"settlementCountry": "POLAND", "isSpendingTableVisible": true, "isReadOnlyMode": false},
         "generatingSettlementSummaryPdf": {"run": false}, "generatingCarCardPdf": {"run": false},
         "exchangeForForeignBusinessTripsSettlement": {"exchangeRateDateType": "FROM_FIELD", "idReadFieldName": "data_kursu_pola", "exchangeRateSource": "NBP"}}""";

    /** By plane to Berlin and back: 34 hours in Germany, one night not provided, a taxi bill of 100 EUR. */
    private static final String SETTLE = """
        {"type": "zagranica", "processId": "proc_2", "activityId": "proc_2_act", "calculate": "TAK", "transportData": {"koszty_paliwa": "nie", "sr_lokomocji": ""},
         "baseData": {"nr_delegacji": "D/5/2023", "data_odjazdu": "2023-03-06", "data_powrotu": "2023-03-07", "data_wydania_zaliczki": "2023-03-01"},
         "routeData": [{"lp": 1, "wyjazd_kraj": "Polska", "wyjazd_data": "2023-03-06", "wyjazd_godzina": "08:00", "przyjazd_kraj": "Niemcy",
             "przyjazd_data": "2023-03-06", "przyjazd_godzina": "10:00", "srodek_transportu": "Samolot"},
           {"lp": 2, "wyjazd_kraj": "Niemcy", "wyjazd_data": "2023-03-07", "wyjazd_godzina": "18:00", "przyjazd_kraj": "Polska",
             "przyjazd_data": "2023-03-07", "przyjazd_godzina": "20:00", "srodek_transportu": "Samolot"}],
         "quantitiesData": [{"kraj": "Niemcy", "niezapewnione_noclegi": 1}],
         "spendingsData": [{"nazwa_wydatku": "Taxi", "koszt": 100.0, "waluta": "EUR", "data": "2023-03-06"}]}""";

    @BeforeAll
    static void start() throws Exception {
        // The server must run before the properties are set, since its base URL exists only once
        // it has started; both NBP URL properties point at it.
        rates = RateServer.start(Path.of(DelegationBeforeSaveTest.class.getResource("/nbp-rates.csv").toURI()));
        // Set before Host.start so they are already in place when the plug-in is loaded.
        System.setProperty("nbp.api.url", rates.getBaseUrl());
        System.setProperty("nbp.tables.url", rates.getBaseUrl());
        Properties settings = new Properties();
        // A random UUID gives each run its own in-memory database, and DB_CLOSE_DELAY=-1 keeps it
        // alive while no connection is open.
        settings.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        settings.setProperty("DecimalSeparator", ",");
        settings.setProperty("host.processes", "delegation-before-save.json");
        Host.start(Files.createTempDirectory("host").toFile(), settings, new MockServletContext());
        // The MockMvc instance wraps the plug-in's web application context, so requests reach its
        // controllers without a running server.
        mvc = MockMvcBuilders.webAppContextSetup(Host.get().getPlugin(KEY).getContext()).build();
    }

    @AfterAll
    static void stop() {
        // The host stops before the rate server, and the properties are cleared last so later test
        // classes in the same JVM do not pick up a dead URL.
        Host.stop();
        rates.stop();
        System.clearProperty("nbp.api.url");
        System.clearProperty("nbp.tables.url");
    }

    @Test
    void appendsSpendingsWithBookkeepingRatesAndTotalsTheCosts() throws Exception {
        // The configuration is loaded before it is saved; Gson with a yyyy-MM-dd date format turns
        // ACTION_CONF into the DTO the service stores.
        ConfigurationService configuration = Host.get().getPlugin(KEY).getContext().getBean(ConfigurationService.class);
        configuration.loadConfiguration();
        configuration.save(new GsonBuilder().setDateFormat("yyyy-MM-dd").create().fromJson(ACTION_CONF, ActionConfDto.class));
        // At 4.7 of 2023-03-08: 73.5 EUR of diet (a day and 10 hours at 49), the night 37.5 EUR (25% of 150) = 176.25 PLN, the taxi 470 PLN.
        mvc.perform(post("/businessTrip/settle").contentType(MediaType.APPLICATION_JSON).content(SETTLE)).andExpect(jsonPath("$.success").value(true));

        // Bookkeeping rate: the table of 2023-03-13, the last before data_rozliczenia 2023-03-15 (not that day's own);
        // changeDoubleFormat4's pattern ends its numbers with a space.
        Map<String, Object> expected = Map.of(
                "id_delegacji_tko", "D/5/2023;D/5/2023;D/5/2023",
                "opis_linii", "dieta zagraniczna - Niemcy;ryczałt za noclegi - zagranica;Taxi",
                "kwota_brutto_w_walucie", "73.5;176.25;100.0",
                "waluta_kosztu", "EUR;PLN;EUR",
                "kurs_waluty_kosztu", "4.7;1;4.7000 ",
                "kwota_brutto_w_pln", (73.5 * 4.7) + ";176.25;470.0",
                "kurs_ksiegowy", "4.8000 ;1.0000 ;4.8",
                "kwota_wg_kursu", (73.5 * 4.8) + ";176.25;480.0",
                "data_kursu", "2023-03-01",
                "podsumowanie_kosztow", 991.7); // 345.45 + 176.25 + 470
        // Saved again, the trip's rows, the appended spending among them, are replaced and not repeated.
        for (int save = 1; save <= 2; save++) {
            // Each pass posts the same saveToProcess request; the checks after it are identical,
            // so a second save that duplicated rows would fail the same assertions.
            mvc.perform(post("/businessTrip/saveToProcess").param("processId", "proc_2").param("activityId", "proc_2_act")
                    .param("type", "zagranica").param("id", "D/5/2023")).andExpect(jsonPath("$.success").value(true));
            // Reads the variables the host holds for proc_2 after the save.
            Map<String, Object> context = Host.get().getContexts().read("proc_2");
            // The variable name is the failure message, and values are compared by type as well,
            // so 991.7 must arrive as a Double, not as text.
            expected.forEach((name, value) -> assertEquals(value, context.get(name), name));
        }
    }

    /** Rows without a rate or an amount, the last ones too, keep an entry in each list; a rate NBP lacks (CHF) counts as 0. */
    @Test
    void keepsRowsWithoutARateOrAmountAndCountsARateNbpLacksAsZero() {
        // One CHF spending of 10 at rate 4.5, 45 PLN, which beforeWriteToProcess appends as a
        // fifth row after the four in the map.
        BusinessTripSpendings taxi = new BusinessTripSpendings();
        taxi.setNazwa_wydatku("Taxi");
        taxi.setKoszt(10.0);
        taxi.setWaluta("CHF");
        taxi.setKurs(4.5);
        taxi.setKoszt_pln(45.0);
        BusinessTrip trip = new BusinessTrip();
        trip.setData_wydania_zaliczki("2023-03-01");
        trip.getWydatki().add(taxi);
        // A mutable copy, because beforeWriteToProcess writes its results back into the map; the
        // fourth row has no amount, and the PLN column starts empty.
        Map<String, Object> map = new HashMap<>(Map.of("opis_linii", "Parking;Hotel;Bilet;Opłata", "kwota_brutto_w_walucie", "20;100;50;",
                "waluta_kosztu", "PLN;CHF;PLN;PLN", "kurs_waluty_kosztu", ";4.5;;", "kwota_brutto_w_pln", "", "data_rozliczenia", "2023-03-15",
                "id_delegacji_tko", "D/6;D/6;D/6;D/6", "kwota_zaliczki", 0.0, "potwierdzam_pobranie_za", "NIE"));

        new DelegationBeforeSave().beforeWriteToProcess(map, trip);
        // Only the CHF rows get a PLN amount: Hotel 100 at 4.5 gives 450.0, the appended taxi
        // keeps its 45.0, and the rows without a rate stay empty but are still present.
        assertEquals(";450.0;;;45.0", map.get("kwota_brutto_w_pln"));
        // PLN rows take 1.0000, the CHF row 0.0000 because the rate table has no CHF; the appended
        // row is written as 0.0, without the formatted pattern.
        assertEquals("1.0000 ;0.0000 ;1.0000 ;1.0000 ;0.0", map.get("kurs_ksiegowy"));
        // Amount times bookkeeping rate: 20 × 1, 100 × 0, 50 × 1, the missing amount as 0.0, and
        // 10 × 0 for the taxi.
        assertEquals("20.0;0.0;50.0;0.0;0.0", map.get("kwota_wg_kursu"));
        // The sum of the PLN column, 450 + 45 = 495, with empty cells adding nothing.
        assertEquals(495.0, map.get("podsumowanie_kosztow"));
    }
}
