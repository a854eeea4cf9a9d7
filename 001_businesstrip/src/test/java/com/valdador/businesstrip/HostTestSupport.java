/*
 * Starts a host on a fresh in-memory H2 database and drives the business-trip plug-in the way the
 * host's form does. start must run first, because mvc, saveActionConf and the tests reach the
 * running host through Host.get() and the plug-in key KEY. actionConf, route and settleRequest
 * build mutable nested maps that tests edit. saveActionConf then stores the configuration through
 * the plug-in's ConfigurationService, and settle posts the request body as JSON. session supplies
 * the user that businessTrip/open needs.
 */
package com.valdador.businesstrip;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.GsonBuilder;
import com.valdador.businesstrip.config.ConfigurationService;
import com.valdador.businesstrip.dto.ActionConfDto;

import hoststub.Host;

/** Starts the host stand-in with the plug-ins of the class path and talks to 001 as the host's form does. */
public final class HostTestSupport {

    /**
     * Used both to look up the plug-in's Spring context and as the name of its config subfolder.
     */
    public static final String KEY = "com.valdador.plugin-business-trip";
    /**
     * One Jackson mapper shared for request bodies and answers.
     */
    public static final ObjectMapper JSON = new ObjectMapper();

    private HostTestSupport() {
    }

    /** A new host on an in-memory database in a new work folder; the settings given override the defaults. */
    public static Host start(File work, String... settings) throws Exception {
        // settings are read as name and value pairs in turn; an odd count makes settings[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        Properties properties = new Properties();
        // A random UUID gives each start its own database; DB_CLOSE_DELAY=-1 keeps the in-memory
        // H2 database alive while no connection is open.
        properties.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        // Set before the loop, so a pair given in settings can override the comma separator.
        properties.setProperty("DecimalSeparator", ",");
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        return Host.start(work, properties, new MockServletContext());
    }

    public static Host start(String... settings) throws Exception {
        return start(Files.createTempDirectory("host").toFile(), settings);
    }

    public static MockMvc mvc() {
        // Builds MockMvc on the plug-in's own web context, so requests reach its controllers
        // without a server; Host.get() must already return a started host.
        return MockMvcBuilders.webAppContextSetup(Host.get().getPlugin(KEY).getContext()).build();
    }

    public static MockHttpSession session() {
        MockHttpSession session = new MockHttpSession();
        // The audit tests expect this user name, jkowalski, in their entries.
        session.setAttribute("username", "jkowalski");
        return session;
    }

    /** The action configuration the form sends to businessTrip/open, with the settings' defaults. */
    public static Map<String, Object> actionConf(String id, String type, String settlementCountry) {
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("id", id);
        input.put("type", type);
        input.put("personName", "Jan Kowalski");
        input.put("goal", "Szkolenie");
        input.put("processId", "proc_1");
        input.put("activityId", "proc_1_act");
        Map<String, Object> other = new LinkedHashMap<>();
        other.put("settlementCountry", settlementCountry);
        other.put("isSpendingTableVisible", true);
        other.put("isWarningIfDatesNotSynchronized", true);
        other.put("isSettlementWindowVisible", true);
        other.put("isReadOnlyMode", false);
        other.put("itsHistoryView", false);
        other.put("isGridValuesCentered", false);
        Map<String, Object> exchange = new LinkedHashMap<>();
        // The exchange block defaults to NBP as the source, with every other field empty; rate
        // tests fill in the date type and field afterwards.
        exchange.put("stageWithContinuouslyRefreshedExchange", "");
        exchange.put("refreshingTodayOrFromField", "");
        exchange.put("exchangeRateDateType", "");
        exchange.put("idReadFieldName", "");
        exchange.put("exchangeRateSource", "NBP");
        exchange.put("exchangeRateDataSourceId", "");
        Map<String, Object> conf = new LinkedHashMap<>();
        conf.put("inputParams", input);
        // The nested maps are HashMap copies, because Map.of results reject put and tests later
        // fill in the column mappings.
        conf.put("outputParams", new HashMap<>(Map.of("summaryTableParams", new HashMap<>(), "costsTableParams", new HashMap<>(),
                "spendingsTableParams", new HashMap<>(), "routesTableParams", new HashMap<>())));
        conf.put("otherParams", other);
        conf.put("generatingSettlementSummaryPdf", new HashMap<>(Map.of("run", false, "documentClass", "", "templateName", "")));
        conf.put("generatingCarCardPdf", new HashMap<>(Map.of("run", false, "documentClass", "", "templateName", "")));
        conf.put("exchangeForForeignBusinessTripsSettlement", exchange);
        conf.put("activityVariableParams", new HashMap<>());
        return conf;
    }

    /** Loads the configuration and saves the action configuration as businessTrip/open does. */
    public static void saveActionConf(Map<String, Object> conf) throws Exception {
        ConfigurationService service = Host.get().getPlugin(KEY).getContext().getBean(ConfigurationService.class);
        service.loadConfiguration();
        // The map is written to JSON by Jackson and read into ActionConfDto by Gson, with dates
        // parsed as yyyy-MM-dd. loadConfiguration runs first on every call.
        service.save(new GsonBuilder().setDateFormat("yyyy-MM-dd").create().fromJson(JSON.writeValueAsString(conf), ActionConfDto.class));
    }

    /** A route row of the settlement form. */
    public static Map<String, Object> route(int lp, String from, String departure, String to, String arrival, String transport, String km) {
        // departure and arrival are split at fixed positions: the first 10 characters give the
        // date and the text from index 11 gives the time. A string shorter than 11 characters
        // throws StringIndexOutOfBoundsException.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("lp", lp);
        row.put("wyjazd_miejscowosc", from);
        row.put("wyjazd_data", departure.substring(0, 10));
        row.put("wyjazd_godzina", departure.substring(11));
        row.put("przyjazd_miejscowosc", to);
        row.put("przyjazd_data", arrival.substring(0, 10));
        row.put("przyjazd_godzina", arrival.substring(11));
        row.put("srodek_transportu", transport);
        row.put("km", km);
        return row;
    }

    /** The body of businessTrip/settle with calculation on. */
    public static Map<String, Object> settleRequest(String id, String type, String departure, String arrival,
            List<Map<String, Object>> routes, List<Map<String, Object>> quantities) {
        Map<String, Object> base = new LinkedHashMap<>();
        base.put("nr_delegacji", id);
        base.put("imie_nazwisko", "Jan Kowalski");
        base.put("cel_delegacji", "Szkolenie");
        base.put("data_odjazdu", departure);
        base.put("data_powrotu", arrival);
        Map<String, Object> transport = new LinkedHashMap<>();
        transport.put("koszty_paliwa", "nie przedstawiono");
        transport.put("sr_lokomocji", "");
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("type", type);
        // Same proc_1 ids as actionConf; calculate TAK asks the plug-in to compute the amounts.
        request.put("processId", "proc_1");
        request.put("activityId", "proc_1_act");
        request.put("calculate", "TAK");
        request.put("baseData", base);
        request.put("transportData", transport);
        request.put("routeData", routes);
        request.put("quantitiesData", quantities);
        // An empty mutable list that tests replace with their own spendings.
        request.put("spendingsData", new java.util.ArrayList<>());
        request.put("activityVariableParams", new HashMap<>());
        return request;
    }

    /** Posts the body to businessTrip/settle and gives the answer. */
    public static Map<String, Object> settle(MockMvc mvc, Map<String, Object> request) throws Exception {
        // Fails the test unless the status is 200. The body is read as UTF-8 so Polish letters in
        // messages compare correctly, then parsed into a map whose values keep the types Jackson
        // gives them.
        String answer = mvc.perform(post("/businessTrip/settle").contentType(MediaType.APPLICATION_JSON)
                .content(JSON.writeValueAsString(request))).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
        return JSON.readValue(answer, new TypeReference<Map<String, Object>>() { });
    }
}
