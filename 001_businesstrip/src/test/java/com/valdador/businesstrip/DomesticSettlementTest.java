/*
 * Tests domestic settlement end to end through the host's endpoints. carTrip builds a two-day
 * private-car request whose number of provided breakfasts varies. The first test settles the trip,
 * checks the computed amounts and the stored rows, then loads the trip, settles it again and loads
 * it again. A failed re-settle as a foreign trip must leave the stored trip unchanged. The second
 * test sends one invalid request after another and checks each error message, and that no trip row
 * was stored.
 */
package com.valdador.businesstrip;

import static com.valdador.businesstrip.HostTestSupport.actionConf;
import static com.valdador.businesstrip.HostTestSupport.route;
import static com.valdador.businesstrip.HostTestSupport.saveActionConf;
import static com.valdador.businesstrip.HostTestSupport.settle;
import static com.valdador.businesstrip.HostTestSupport.settleRequest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;

import hoststub.Host;

/** J4 and J9: a domestic trip settled under Polish rules, stored, loaded and settled again. */
class DomesticSettlementTest {

    /**
     * Shared by both tests and set once in start, so both tests use one database and use different
     * trip numbers.
     */
    private static MockMvc mvc;

    @BeforeAll
    static void start() throws Exception {
        HostTestSupport.start();
        mvc = HostTestSupport.mvc();
    }

    /** Two days by private car over 900 cm3, one breakfast provided, one night and two days of city transport not provided. */
    private static Map<String, Object> carTrip(String id, int breakfasts) {
        Map<String, Object> request = settleRequest(id, "kraj", "2023-02-01", "2023-02-02",
                List.of(route(1, "Warszawa", "2023-02-01 08:00", "Kraków", "2023-02-01 12:00", "Samochód prywatny", "300"),
                        route(2, "Kraków", "2023-02-02 16:00", "Warszawa", "2023-02-02 20:00", "Samochód prywatny", "300")),
                List.of(Map.of("zapewnione_sniadania", breakfasts, "niezapewnione_noclegi", 1,
                        "niezapewnione_doby_komunikacji_miejskiej", 2, "calodobowe_wyzywienie", "nie")));
        @SuppressWarnings("unchecked")
        Map<String, Object> transport = (Map<String, Object>) request.get("transportData");
        // The vehicle class picks the per-km rate, and the expected 690.0 for 600 km matches 1.15,
        // the value ConfigurationTest reads at kilometrowka[1][1].
        transport.put("sr_lokomocji", "samochód osobowy o pojemności skokowej silnika powyżej 900 cm3");
        return request;
    }

    @Test
    void settlesStoresLoadsAndUpdatesDomesticTrip() throws Exception {
        saveActionConf(actionConf("D/1/2023", "kraj", "POLAND"));
        Map<String, Object> request = carTrip("D/1/2023", 1);
        // The process variable kwota is sent with its value list and its declared type "double";
        // the load below returns 12.5 as variables[0].value.
        request.put("activityVariableParams", Map.of("values", Map.of("kwota", List.of(12.5)), "types", Map.of("kwota", "double")));

        Map<String, Object> answer = settle(mvc, request);

        assertEquals(true, answer.get("success"), String.valueOf(answer));
        Map<?, ?> data = (Map<?, ?>) answer.get("data");
        // 36 hours: one day and 12 hours give two diets of 45, less 25% for the breakfast
        assertEquals("78.75", data.get("dieta_kraj"));
        // The one night not provided gives 67.5, which is 1.5 × 45.
        assertEquals("67.5", data.get("ryczalt_noclegi_kraj"));
        // Two days of city transport give 18.0, which is 9.0 a day.
        assertEquals("18.0", data.get("ryczalt_srodki_miejskie_kraj"));
        // 600 km at the 2023-01-17 rate of 1.15
        assertEquals("690.0", data.get("kilometrowka"));
        // 36 hours × 60 = 2160 minutes.
        assertEquals("2160", data.get("minuty_w_delegacji"));
        // The settle stored one trip row and two route rows, one for each leg.
        assertEquals(1, Host.get().getJdbc().getJdbcTemplate().queryForObject("select count(*) from roz_del", Integer.class));
        assertEquals(2, Host.get().getJdbc().getJdbcTemplate().queryForObject("select count(*) from roz_del_trasa", Integer.class));

        mvc.perform(post("/businessTrip/load").param("processId", "proc_1").param("activityId", "proc_1_act")
                .param("type", "kraj").param("id", "D/1/2023"))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data.nr_delegacji").value("D/1/2023"))
                .andExpect(jsonPath("$.data.dieta_kraj").value(78.75))
                .andExpect(jsonPath("$.data.trasa.length()").value(2))
                .andExpect(jsonPath("$.data.variables[0].value").value(12.5));

        // With no breakfast provided there is no deduction, so the diet is the full 2 × 45 = 90.0.
        assertEquals("90.0", ((Map<?, ?>) settle(mvc, carTrip("D/1/2023", 0)).get("data")).get("dieta_kraj"));
        mvc.perform(post("/businessTrip/load").param("processId", "proc_1").param("activityId", "proc_1_act")
                .param("type", "kraj").param("id", "D/1/2023"))
                .andExpect(jsonPath("$.data.dieta_kraj").value(90.0))
                .andExpect(jsonPath("$.data.ilosci.length()").value(1));
        // Settling the same trip again replaces its routes, so there are still two route rows and
        // not four.
        assertEquals(2, Host.get().getJdbc().getJdbcTemplate().queryForObject("select count(*) from roz_del_trasa", Integer.class));

        // a settle as a foreign trip that fails keeps the domestic one it would replace
        Map<String, Object> foreign = carTrip("D/1/2023", 0);
        // Arrival at 06:00 comes before departure at 08:00, which makes this foreign settle fail.
        foreign.put("type", "zagranica");
        foreign.put("routeData", List.of(route(1, "Warszawa", "2023-02-01 08:00", "Berlin", "2023-02-01 06:00", "Pociąg", "0")));
        assertEquals(false, settle(mvc, foreign).get("success"));
        mvc.perform(post("/businessTrip/load").param("processId", "proc_1").param("activityId", "proc_1_act")
                .param("type", "kraj").param("id", "D/1/2023"))
                .andExpect(jsonPath("$.data.dieta_kraj").value(90.0));
    }

    @Test
    void refusesUnknownTypeTwoDomesticQuantityRowsAndRouteEndingBeforeItStarts() throws Exception {
        saveActionConf(actionConf("D/2/2023", "kraj", "POLAND"));

        Map<String, Object> unknownType = carTrip("D/2/2023", 0);
        // "morze" is neither kraj nor zagranica, so the answer carries the message key
        // settlement.settle.errorMsg.incorrectType.
        unknownType.put("type", "morze");
        assertEquals("settlement.settle.errorMsg.incorrectType", settle(mvc, unknownType).get("message"));

        Map<String, Object> twoRows = carTrip("D/2/2023", 0);
        // A domestic trip allows one quantity row, so two rows are refused with a message that
        // names the trip number.
        twoRows.put("quantitiesData", List.of(Map.of("zapewnione_sniadania", 1), Map.of("zapewnione_obiady", 1)));
        Map<String, Object> answer = settle(mvc, twoRows);
        assertEquals(false, answer.get("success"));
        assertEquals("Za dużo wierszy w tabeli z ilościowymi danymi dla delegacji krajowej nr D/2/2023", answer.get("message"));

        Map<String, Object> backwards = carTrip("D/2/2023", 0);
        // Arrival at 06:00 comes before departure at 08:00, so route row 1 is refused.
        backwards.put("routeData", List.of(route(1, "Warszawa", "2023-02-01 08:00", "Kraków", "2023-02-01 06:00", "Pociąg", "0")));
        assertEquals("Data wyjazdu jest większa od daty przyjazdu w wierszu 1", settle(mvc, backwards).get("message"));

        Map<String, Object> wordForKm = carTrip("D/2/2023", 0);
        // The km value "dużo" is not a number, so the route table is refused.
        wordForKm.put("routeData", List.of(route(1, "Warszawa", "2023-02-01 08:00", "Kraków", "2023-02-01 12:00", "Pociąg", "dużo")));
        assertEquals("Niepoprawna wartość pola ilości kilometrów w tabeli trasy.", settle(mvc, wordForKm).get("message"));
        // None of the refused requests stored a row for D/2/2023.
        assertEquals(0, Host.get().getJdbc().getJdbcTemplate().queryForObject("select count(*) from roz_del where nr_delegacji = 'D/2/2023'", Integer.class));
    }
}
