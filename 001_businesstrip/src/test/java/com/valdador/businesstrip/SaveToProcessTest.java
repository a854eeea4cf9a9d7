/*
 * Checks businessTrip/saveToProcess, which writes a settled trip into process variables of proc_1
 * as semicolon-joined columns. The host starts with host.processes set to save-to-process.json;
 * the expected values show that rows of trip D/9/2023 are already there and stay ahead of the new
 * trip. Each test first settles a domestic trip with settle, which also saves the mapping of table
 * columns onto variables, and then calls saveToProcess. The tests share the host and process, so
 * the refusal test compares the context before and after rather than fixed values.
 */
package com.valdador.businesstrip;

import static com.valdador.businesstrip.HostTestSupport.JSON;
import static com.valdador.businesstrip.HostTestSupport.route;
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

/** J10: saveToProcess writes a settled trip into the process's tables (save-to-process.json). */
class SaveToProcessTest {

    private static MockMvc mvc;

    @BeforeAll
    static void start() throws Exception {
        HostTestSupport.start("host.processes", "save-to-process.json");
        mvc = HostTestSupport.mvc();
    }

    /** Saves the action configuration with the tables mapped onto the process's variables; settles a two-day train trip with a hotel bill. */
    @SuppressWarnings("unchecked")
    private static void settle(String id, String summaryId) throws Exception {
        // summaryId is the variable that receives the summary's nr_delegacji; the refusal test
        // passes p_brak, a variable the process does not have.
        Map<String, Object> conf = HostTestSupport.actionConf(id, "kraj", "POLAND");
        // actionConf made these maps HashMaps, so putAll works; each entry maps a table column
        // onto a process variable.
        Map<String, Map<String, String>> output = (Map<String, Map<String, String>>) conf.get("outputParams");
        output.get("summaryTableParams").putAll(Map.of("nr_delegacji", summaryId, "cel_delegacji", "p_cel"));
        output.get("costsTableParams").putAll(Map.of("nr_delegacji", "k_nr", "opis_linii", "k_opis", "kwota_w_walucie", "k_kwota", "kurs_waluty", "k_kurs"));
        output.get("spendingsTableParams").putAll(Map.of("nr_delegacji", "w_nr", "wydatek_id", "w_id", "koszt", "w_koszt"));
        output.get("routesTableParams").putAll(Map.of("nr_delegacji", "t_nr", "departure_city", "t_z", "arrival_city", "t_do"));
        HostTestSupport.saveActionConf(conf);
        Map<String, Object> request = HostTestSupport.settleRequest(id, "kraj", "2023-02-01", "2023-02-02",
                List.of(route(1, "Warszawa", "2023-02-01 08:00", "Kraków", "2023-02-01 12:00", "Pociąg", "0"),
                        route(2, "Kraków", "2023-02-02 16:00", "Warszawa", "2023-02-02 20:00", "Pociąg", "0")),
                List.of(Map.of("zapewnione_sniadania", 1, "niezapewnione_noclegi", 1, "niezapewnione_doby_komunikacji_miejskiej", 2)));
        // The spending has no currency; the id the plug-in gives it is read back in the test.
        request.put("spendingsData", List.of(Map.of("nazwa_wydatku", "Hotel", "koszt", 120.0, "data", "2023-02-01")));
        assertEquals(true, HostTestSupport.settle(mvc, request).get("success"));
    }

    private static Map<String, Object> saveToProcess(String id) throws Exception {
        // Sends form parameters, not JSON. Unlike HostTestSupport.settle, it does not check the
        // status, so a refusal is still parsed and compared.
        String answer = mvc.perform(post("/businessTrip/saveToProcess").param("processId", "proc_1").param("activityId", "proc_1_act")
                .param("type", "kraj").param("id", id)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSON.readValue(answer, new TypeReference<Map<String, Object>>() { });
    }

    @Test
    void replacesTheTripsRowsAndKeepsOtherTripsAndOtherColumns() throws Exception {
        settle("D/1/2023", "p_nr");
        assertEquals(Map.of("success", true), saveToProcess("D/1/2023"));

        // The plug-in generates the spending id, so it is read from roz_del_wydatki to build the
        // expected w_id.
        String spendingId = Host.get().getJdbc().getJdbcTemplate().queryForObject("select id from roz_del_wydatki where nr_delegacji = 'D/1/2023'", String.class);
        // The D/9/2023 rows stay first and the trip's rows follow: a 78.75 diet, then 18 and 67.5
        // lump sums. Unmapped columns such as p_uwagi and k_mpk get empty cells for the new rows.
        Map<String, Object> expected = Map.ofEntries(
                Map.entry("p_nr", "D/9/2023;D/1/2023"), Map.entry("p_cel", "Targi;Szkolenie"), Map.entry("p_uwagi", "pilne;"),
                Map.entry("k_nr", "D/9/2023;D/1/2023;D/1/2023;D/1/2023"), Map.entry("k_kwota", "45;78.75;18;67.5"),
                Map.entry("k_opis", "dieta krajowa;dieta krajowa;ryczałt za środki komunikacji miejskiej - kraj;ryczałt za noclegi - kraj"),
                Map.entry("k_kurs", "1;1;1;1"), Map.entry("k_mpk", "MPK-9;;;"),
                Map.entry("w_nr", "D/9/2023;D/1/2023"), Map.entry("w_id", "99;" + spendingId), Map.entry("w_koszt", "20;120"), Map.entry("w_mpk", "MPK-9"),
                Map.entry("t_nr", "D/9/2023;D/1/2023;D/1/2023"), Map.entry("t_z", "Gdańsk;Warszawa;Kraków"), Map.entry("t_do", "Sopot;Kraków;Warszawa"));
        Map<String, Object> context = Host.get().getContexts().read("proc_1");
        expected.forEach((name, value) -> assertEquals(value, context.get(name), name));

        // A cell the user filled in the trip's spending row stays with that spending when the trip is saved again.
        Host.get().getContexts().write("proc_1", Map.of("w_mpk", "MPK-9;MPK-1"));
        // Saving the same trip again must replace its rows, not append them: every other value
        // stays as before, and the cell MPK-1 written into w_mpk stays with the trip's spending.
        assertEquals(Map.of("success", true), saveToProcess("D/1/2023"));
        Map<String, Object> again = Host.get().getContexts().read("proc_1");
        expected.forEach((name, value) -> assertEquals(name.equals("w_mpk") ? "MPK-9;MPK-1" : value, again.get(name), name));
    }

    @Test
    void refusesTripWhoseSummaryIdVariableIsMissing() throws Exception {
        // Taken before settling, so the comparison shows that neither the settle nor the refused
        // save changed any variable of proc_1.
        Map<String, Object> before = Host.get().getContexts().read("proc_1");
        settle("D/3/2023", "p_brak");
        assertEquals(Map.of("success", false, "message", "settlement.saveToProcess.errorMsg.summaryTab.noIdOnProcessMap"), saveToProcess("D/3/2023"));
        assertEquals(before, Host.get().getContexts().read("proc_1"));
    }
}
