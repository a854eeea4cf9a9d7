/*
 * Checks businessTrip/open, which renders the settlement window, and businessTrip/close, with the
 * audit entries each writes, plus the form's event-action definition and scripts. open posts the
 * action configuration as a URL-encoded actionConf form field, with a session carrying the user.
 * audit counts a type's entries before a call and returns only the newer ones, so tests sharing
 * one audit_log can run in any order. The event-action test reads FormPageServlet.components() and
 * fetches the scripts through the plug-in's MockMvc.
 */
package com.valdador.businesstrip;

import static com.valdador.businesstrip.HostTestSupport.JSON;
import static com.valdador.businesstrip.HostTestSupport.actionConf;
import static com.valdador.businesstrip.HostTestSupport.session;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.ServletException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.valdador.pwfl.core.type.Types;

import hoststub.ComponentDefinition;
import hoststub.FormPageServlet;
import hoststub.Host;

/** J1 and J2: the action and the event action open the settlement window; J12 close and the audit of open and close. */
class SettlementWindowTest {

    /**
     * Audit entry types written by open and by close.
     */
    private static final String OPEN = "business.trip.audit.open.module";
    private static final String CLOSE = "business.trip.audit.close.module";
    private static MockMvc mvc;

    @BeforeAll
    static void start() throws Exception {
        HostTestSupport.start();
        mvc = HostTestSupport.mvc();
    }

    /** businessTrip/open as the action's script posts it: the form-urlencoded parameter actionConf. */
    private static MockHttpServletRequestBuilder open(Map<String, Object> conf) throws Exception {
        // The JSON is URL-encoded as UTF-8, so Polish letters and JSON punctuation reach the
        // controller intact in the form field.
        return post("/businessTrip/open").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .content("actionConf=" + URLEncoder.encode(JSON.writeValueAsString(conf), StandardCharsets.UTF_8));
    }

    /** A foreign trip whose rate date is its advance date (or what the given rate date type says). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> foreignTrip(String id, String rateDateType) {
        // advanceDate 2024-03-01 is the date FROM_ADVANCE must yield. rateDateType is passed
        // through unchecked, which lets the error test send JUTRO.
        Map<String, Object> conf = actionConf(id, "zagranica", "POLAND");
        Map<String, Object> input = (Map<String, Object>) conf.get("inputParams");
        input.putAll(Map.of("startDate", "2024-03-04", "finishDate", "2024-03-06", "city", "Berlin", "country", "Niemcy",
                "advanceDate", "2024-03-01"));
        ((Map<String, Object>) conf.get("exchangeForForeignBusinessTripsSettlement")).put("exchangeRateDateType", rateDateType);
        return conf;
    }

    /** The users of the audit entries of that type written since the given count of them. */
    private static List<String> audit(String type, int since) {
        // Ordered by id so newer entries come last; since must not exceed the count, or subList
        // throws IndexOutOfBoundsException.
        List<String> users = Host.get().getJdbc().getJdbcTemplate().queryForList("select username from audit_log where type = ? order by id",
                String.class, type);
        return users.subList(since, users.size());
    }

    @Test
    void actionOpensForeignTripWithItsRateDateAndCloseIsAudited() throws Exception {
        // Counts before the call, because other tests on the same host may already have written
        // entries.
        int opened = audit(OPEN, 0).size();
        int closed = audit(CLOSE, 0).size();
        // rateDate must equal the advance date parsed in the default time zone. The page must show
        // that date read-only in data_kursu and contain no bt-error element.
        mvc.perform(open(foreignTrip("Z/1/2024", "FROM_ADVANCE")).session(session()))
                .andExpect(status().isOk())
                .andExpect(view().name("businessTripBody"))
                .andExpect(model().attribute("inputParams", hasProperty("rateDate", equalTo(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01")))))
                .andExpect(content().contentType("text/html;charset=UTF-8"))
                .andExpect(content().string(allOf(containsString("data-id=\"Z/1/2024\""), containsString("value=\"Jan Kowalski\""),
                        containsString("value=\"Berlin\""), containsString("name=\"data_kursu\" readonly value=\"2024-03-01\""),
                        containsString("Kraj wyjazdu"), containsString("js/businessTripBody.js"), not(containsString("bt-error\">")))));
        assertEquals(List.of("jkowalski"), audit(OPEN, opened));

        // close answers 204 No Content and writes exactly one CLOSE entry for the session user.
        mvc.perform(post("/businessTrip/close").session(session())).andExpect(status().isNoContent());
        assertEquals(List.of("jkowalski"), audit(CLOSE, closed));
    }

    @Test
    void openShowsRateDateErrorAndFailsWithoutSessionUser() throws Exception {
        // An unknown rate date type still renders the window, with success false in the model and
        // the error text inside the bt-error element.
        mvc.perform(open(foreignTrip("Z/2/2024", "JUTRO")).session(session()))
                .andExpect(view().name("businessTripBody"))
                .andExpect(model().attribute("success", "false"))
                .andExpect(content().string(containsString("bt-error\">Nieprawidłowy rodzaj daty kursu waluty")));

        // With no session the user context is inactive; MockMvc rethrows the failure as a
        // ServletException whose cause carries the message.
        ServletException noUser = assertThrows(ServletException.class, () -> mvc.perform(open(actionConf("D/9/2024", "kraj", "POLAND"))));
        assertEquals("UserContext is not active!", noUser.getCause().getMessage());
    }

    @Test
    void eventActionIsDefinedForTheFormAndItsScriptsAreServed() throws Exception {
        FormPageServlet.Component event = FormPageServlet.components().get("run-business-trip-event");

        assertEquals("eventAction", event.kind());
        assertEquals("Rozliczenie delegacji (zdarzenie)", event.name());
        // Parameters are indexed by id, so a duplicate id would keep only the last one.
        Map<String, ComponentDefinition.Parameter> parameters = new HashMap<>();
        event.definition().getParameters().forEach(p -> parameters.put(p.getId(), p));
        assertEquals(false, parameters.get("id").isOptional());
        assertEquals("POLAND", parameters.get("settlementCountry").getDefaultValue());
        assertEquals(Types.VARIABLE, parameters.get("costsTable.waluta").getType());
        // The data source input parameter list is the one parameter checked to have no default.
        assertNull(parameters.get("exchangeForForeignBusinessTripsSettlement.datasourceInputParametersId").getDefaultValue());

        // Both script paths from the component and the form's own script are fetched under /, and
        // each must be served and mention BusinessTrip.open.
        for (String script : List.of(event.actionsScript(), event.formScript(), "dynamic-form/business-trip-form.js")) {
            mvc.perform(get("/" + script)).andExpect(status().isOk()).andExpect(content().string(containsString("BusinessTrip.open")));
        }
    }
}
