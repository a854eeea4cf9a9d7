package com.valdador.client.processes.delegations.automatictasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.google.gson.GsonBuilder;
import com.valdador.businesstrip.config.ConfigurationService;
import com.valdador.businesstrip.dto.ActionConfDto;

import hoststub.Host;
import hoststub.RateServer;

/**
 * J15 and J16: with this plug-in loaded, its business-trip-listener module DelegationBeforeSave runs
 * when 001 saves a settled foreign trip to the process (delegation-before-save.json), with the NBP
 * daily tables of nbp-rates.csv.
 */
class DelegationBeforeSaveTest {

    private static RateServer rates;
    private static MockMvc mvc;

    /** Costs table mapped onto this plug-in's variables; the trip's rate date is read from data_kursu_pola. */
    private static final String ACTION_CONF = """
            {"inputParams": {"id": "D/5/2023", "type": "zagranica", "processId": "proc_2", "activityId": "proc_2_act"},
             "outputParams": {"summaryTableParams": {"nr_delegacji": "nr_delegacji_podsum"},
               "costsTableParams": {"nr_delegacji": "id_delegacji_tko", "opis_linii": "opis_linii", "kwota_w_walucie": "kwota_brutto_w_walucie",
                 "waluta": "waluta_kosztu", "kurs_waluty": "kurs_waluty_kosztu"},
               "spendingsTableParams": {}, "routesTableParams": {}},
             "otherParams": {"settlementCountry": "POLAND", "isSpendingTableVisible": true, "isReadOnlyMode": false},
             "generatingSettlementSummaryPdf": {"run": false}, "generatingCarCardPdf": {"run": false},
             "exchangeForForeignBusinessTripsSettlement": {"exchangeRateDateType": "FROM_FIELD", "idReadFieldName": "data_kursu_pola",
               "exchangeRateSource": "NBP"},
             "activityVariableParams": {}}""";

    /** By plane to Berlin and back a day later: 34 hours in Germany, one night not provided, a taxi bill of 100 EUR. */
    private static final String SETTLE = """
            {"type": "zagranica", "processId": "proc_2", "activityId": "proc_2_act", "calculate": "TAK",
             "baseData": {"nr_delegacji": "D/5/2023", "imie_nazwisko": "Jan Kowalski", "cel_delegacji": "Targi", "data_odjazdu": "2023-03-06",
               "data_powrotu": "2023-03-07", "kraje_docelowe": "Niemcy", "miasto_docelowe": "Berlin", "data_wydania_zaliczki": "2023-03-01"},
             "transportData": {"koszty_paliwa": "nie przedstawiono", "sr_lokomocji": ""},
             "routeData": [
               {"lp": 1, "wyjazd_kraj": "Polska", "wyjazd_miejscowosc": "Warszawa", "wyjazd_data": "2023-03-06", "wyjazd_godzina": "08:00",
                "przyjazd_kraj": "Niemcy", "przyjazd_miejscowosc": "Berlin", "przyjazd_data": "2023-03-06", "przyjazd_godzina": "10:00",
                "srodek_transportu": "Samolot", "km": "0"},
               {"lp": 2, "wyjazd_kraj": "Niemcy", "wyjazd_miejscowosc": "Berlin", "wyjazd_data": "2023-03-07", "wyjazd_godzina": "18:00",
                "przyjazd_kraj": "Polska", "przyjazd_miejscowosc": "Warszawa", "przyjazd_data": "2023-03-07", "przyjazd_godzina": "20:00",
                "srodek_transportu": "Samolot", "km": "0"}],
             "quantitiesData": [{"kraj": "Niemcy", "niezapewnione_doby_komunikacji_miejskiej": 0, "niezapewnione_noclegi": 1,
               "zapewnione_sniadania": 0, "zapewnione_obiady": 0, "zapewnione_kolacje": 0, "calodobowe_wyzywienie": "nie",
               "niezapewnione_przejazdy_do_z_dworca": "0"}],
             "spendingsData": [{"nazwa_wydatku": "Taxi", "koszt": 100.0, "waluta": "EUR", "data": "2023-03-06", "rateFromDayBefore": false}]}""";

    @BeforeAll
    static void start() throws Exception {
        rates = RateServer.start(Path.of(DelegationBeforeSaveTest.class.getResource("/nbp-rates.csv").toURI()));
        System.setProperty("nbp.api.url", rates.getBaseUrl());
        System.setProperty("nbp.tables.url", rates.getBaseUrl());
        Properties settings = new Properties();
        settings.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        settings.setProperty("DecimalSeparator", ",");
        settings.setProperty("host.processes", "delegation-before-save.json");
        Host.start(Files.createTempDirectory("host").toFile(), settings, new MockServletContext());
        mvc = MockMvcBuilders.webAppContextSetup(Host.get().getPlugin("com.valdador.plugin-business-trip").getContext()).build();
    }

    @AfterAll
    static void stop() {
        Host.stop();
        rates.stop();
        System.clearProperty("nbp.api.url");
        System.clearProperty("nbp.tables.url");
    }

    @Test
    void appendsSpendingsWithBookkeepingRatesAndTotalsTheCosts() throws Exception {
        ConfigurationService configuration = Host.get().getPlugin("com.valdador.plugin-business-trip").getContext().getBean(ConfigurationService.class);
        configuration.loadConfiguration();
        configuration.save(new GsonBuilder().setDateFormat("yyyy-MM-dd").create().fromJson(ACTION_CONF, ActionConfDto.class));
        // Rate of 2023-03-08, the last before the day before data_kursu_pola: 73.5 EUR of diet (a day and 10 hours at 49),
        // 37.5 EUR for the night (25% of 150) paid as 176.25 PLN, the taxi 470 PLN.
        mvc.perform(post("/businessTrip/settle").contentType(MediaType.APPLICATION_JSON).content(SETTLE))
                .andExpect(jsonPath("$.success").value(true)).andExpect(jsonPath("$.data.ryczalt_noclegi_zagranica").value("176.25"));

        MockHttpServletRequestBuilder saveToProcess = post("/businessTrip/saveToProcess").param("processId", "proc_2")
                .param("activityId", "proc_2_act").param("type", "zagranica").param("id", "D/5/2023");
        mvc.perform(saveToProcess).andExpect(jsonPath("$.success").value(true));

        Map<String, Object> context = Host.get().getContexts().read("proc_2");
        // The bookkeeping rate is the table of 2023-03-13, the last before data_rozliczenia 2023-03-15 (not that day's own);
        // changeDoubleFormat4's pattern ends its numbers with a space.
        Map<String, Object> expected = Map.of(
                "id_delegacji_tko", "D/5/2023;D/5/2023;D/5/2023",
                "opis_linii", "Dieta zagraniczna - Niemcy;Ryczałt za noclegi - zagranica;Taxi",
                "kwota_brutto_w_walucie", "73.5;176.25;100.0",
                "waluta_kosztu", "EUR;PLN;EUR",
                "kurs_waluty_kosztu", "4.7;1;4.7000 ",
                "kwota_brutto_w_pln", (73.5 * 4.7) + ";176.25;470.0",
                "kurs_ksiegowy", "4.8000 ;1.0000 ;4.8",
                "kwota_wg_kursu", (73.5 * 4.8) + ";176.25;480.0",
                "data_kursu", "2023-03-01",
                // 345.45 + 176.25 + 470
                "podsumowanie_kosztow", 991.7);
        expected.forEach((name, value) -> assertEquals(value, context.get(name), name));
        assertEquals("D/5/2023", context.get("nr_delegacji_podsum"));

        // Saved again, the trip's rows, the appended spending among them, are replaced and not repeated.
        mvc.perform(saveToProcess).andExpect(jsonPath("$.success").value(true));
        Map<String, Object> again = Host.get().getContexts().read("proc_2");
        expected.forEach((name, value) -> assertEquals(value, again.get(name), name));
    }
}
