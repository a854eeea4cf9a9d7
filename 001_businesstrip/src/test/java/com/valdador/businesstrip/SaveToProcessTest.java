package com.valdador.businesstrip;

import static com.valdador.businesstrip.HostTestSupport.JSON;
import static com.valdador.businesstrip.HostTestSupport.actionConf;
import static com.valdador.businesstrip.HostTestSupport.route;
import static com.valdador.businesstrip.HostTestSupport.saveActionConf;
import static com.valdador.businesstrip.HostTestSupport.settle;
import static com.valdador.businesstrip.HostTestSupport.settleRequest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.core.type.TypeReference;

import hoststub.Host;

/** J10: businessTrip/saveToProcess writes a settled trip into the dynamic tables of the process (save-to-process.json). */
class SaveToProcessTest {

    private static MockMvc mvc;

    @BeforeAll
    static void start() throws Exception {
        HostTestSupport.start("host.processes", "save-to-process.json");
        mvc = HostTestSupport.mvc();
    }

    /** The action configuration with the four tables mapped onto the process variables; the summary's id goes to summaryId. */
    @SuppressWarnings("unchecked")
    private static void saveConf(String id, String summaryId) throws Exception {
        Map<String, Object> conf = actionConf(id, "kraj", "POLAND");
        Map<String, Map<String, String>> output = (Map<String, Map<String, String>>) conf.get("outputParams");
        output.get("summaryTableParams").putAll(Map.of("nr_delegacji", summaryId, "cel_delegacji", "p_cel"));
        output.get("costsTableParams").putAll(Map.of("nr_delegacji", "k_nr", "opis_linii", "k_opis", "kwota_w_walucie", "k_kwota",
                "waluta", "k_waluta", "kurs_waluty", "k_kurs"));
        output.get("spendingsTableParams").putAll(Map.of("nr_delegacji", "w_nr", "wydatek_id", "w_id", "nazwa_wydatku", "w_nazwa", "koszt", "w_koszt"));
        output.get("routesTableParams").putAll(Map.of("nr_delegacji", "t_nr", "departure_city", "t_z", "arrival_city", "t_do"));
        saveActionConf(conf);
    }

    /** Two days by private car, one breakfast provided, one night and two days of city transport not provided, a hotel bill of 120. */
    private static void settleCarTrip(String id) throws Exception {
        Map<String, Object> request = settleRequest(id, "kraj", "2023-02-01", "2023-02-02",
                List.of(route(1, "Warszawa", "2023-02-01 08:00", "Kraków", "2023-02-01 12:00", "Samochód prywatny", "300"),
                        route(2, "Kraków", "2023-02-02 16:00", "Warszawa", "2023-02-02 20:00", "Samochód prywatny", "300")),
                List.of(Map.of("zapewnione_sniadania", 1, "niezapewnione_noclegi", 1,
                        "niezapewnione_doby_komunikacji_miejskiej", 2, "calodobowe_wyzywienie", "nie")));
        @SuppressWarnings("unchecked")
        Map<String, Object> transport = (Map<String, Object>) request.get("transportData");
        transport.put("sr_lokomocji", "samochód osobowy o pojemności skokowej silnika powyżej 900 cm3");
        request.put("spendingsData", List.of(Map.of("nazwa_wydatku", "Hotel", "koszt", 120.0, "waluta", "PLN", "data", "2023-02-01")));
        assertEquals(true, settle(mvc, request).get("success"));
    }

    private static Map<String, Object> saveToProcess(String id) throws Exception {
        String answer = mvc.perform(post("/businessTrip/saveToProcess").param("processId", "proc_1").param("activityId", "proc_1_act")
                .param("type", "kraj").param("id", id)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSON.readValue(answer, new TypeReference<Map<String, Object>>() { });
    }

    @Test
    void replacesTheTripsRowsAndKeepsOtherTripsAndOtherColumns() throws Exception {
        saveConf("D/1/2023", "p_nr");
        settleCarTrip("D/1/2023");

        assertEquals(Map.of("success", true), saveToProcess("D/1/2023"));

        Map<String, Object> context = Host.get().getContexts().read("proc_1");
        String spendingId = Host.get().getJdbc().getJdbcTemplate().queryForObject("select id from roz_del_wydatki where nr_delegacji = 'D/1/2023'", String.class);
        Map<String, Object> expected = Map.ofEntries(
                Map.entry("p_nr", "D/9/2023;D/1/2023"), Map.entry("p_cel", "Targi;Szkolenie"), Map.entry("p_uwagi", "pilne;"),
                Map.entry("k_nr", "D/9/2023;D/1/2023;D/1/2023;D/1/2023;D/1/2023"),
                Map.entry("k_opis", "Dieta krajowa;Dieta krajowa;Ryczałt za środki komunikacji miejskiej - kraj;Ryczałt za noclegi - kraj;Ryczałt za dojazdy (kilometrówka)"),
                Map.entry("k_kwota", "45;78.75;18;67.5;690"), Map.entry("k_waluta", "PLN;PLN;PLN;PLN;PLN"), Map.entry("k_kurs", "1;1;1;1;1"),
                Map.entry("k_mpk", "MPK-9;;;;"),
                Map.entry("w_nr", "D/9/2023;D/1/2023"), Map.entry("w_id", "99;" + spendingId), Map.entry("w_nazwa", "Parking;Hotel"),
                Map.entry("w_koszt", "20;120"), Map.entry("w_mpk", "MPK-9"),
                Map.entry("t_nr", "D/9/2023;D/1/2023;D/1/2023"), Map.entry("t_z", "Gdańsk;Warszawa;Kraków"), Map.entry("t_do", "Sopot;Kraków;Warszawa"));
        expected.forEach((name, value) -> assertEquals(value, context.get(name), name));

        // A cell the user filled in the trip's spending row stays with that spending when the trip is saved again.
        Host.get().getContexts().write("proc_1", Map.of("w_mpk", "MPK-9;MPK-1"));
        assertEquals(Map.of("success", true), saveToProcess("D/1/2023"));
        Map<String, Object> again = Host.get().getContexts().read("proc_1");
        expected.forEach((name, value) -> assertEquals(name.equals("w_mpk") ? "MPK-9;MPK-1" : value, again.get(name), name));
    }

    @Test
    void refusesUnsettledTripAndTripWhoseSummaryIdVariableIsMissing() throws Exception {
        Map<String, Object> before = Host.get().getContexts().read("proc_1");

        saveConf("D/2/2023", "p_nr");
        assertEquals(Map.of("success", false, "message", "read.errorMsg"), saveToProcess("D/2/2023"));

        saveConf("D/3/2023", "p_brak");
        settleCarTrip("D/3/2023");
        assertEquals(Map.of("success", false, "message", "settlement.saveToProcess.errorMsg.summaryTab.noIdOnProcessMap"), saveToProcess("D/3/2023"));

        assertEquals(before, Host.get().getContexts().read("proc_1"));
    }
}
