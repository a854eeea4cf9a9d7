/*
 * Tests the startup migration of an old custom config into the stored "config" file. work builds a
 * temporary host folder with the old file in the plug-in's store and, when asked, an already
 * stored config. The host is then started on that folder. The tests check which files are stored
 * afterwards and what the config load endpoint returns. One test checks the merge in memory with
 * JsonConf.overWriteWithoutTranslations alone.
 */
package com.valdador.businesstrip;

import static com.valdador.businesstrip.HostTestSupport.KEY;
import static com.valdador.businesstrip.HostTestSupport.actionConf;
import static com.valdador.businesstrip.HostTestSupport.saveActionConf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.valdador.businesstrip.config.data.DomesticConf;
import com.valdador.businesstrip.config.data.ForeignConf;
import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.settlement.SettlementCountry;

/** J14 the Liquibase upgrade step that turns an old version's custom config into the config manager's "config" file. */
class ConfigUpgradeTest {

    /** A work folder with the old custom config in the plug-in's store and, when given, a "config" file already stored. */
    private static File work(boolean customConfig, String storedConfig) throws Exception {
        // Each call creates a new temporary folder, so a host started by one test does not see
        // files written by another.
        File work = Files.createTempDirectory("host").toFile();
        // store/KEY/config is where the old version's custom file goes, and config/KEY is the
        // folder whose files storedFiles lists.
        File store = new File(work, "store/" + KEY + "/config");
        store.mkdirs();
        File config = new File(work, "config/" + KEY);
        config.mkdirs();
        if (customConfig) {
            copy("/upgrade/businessTripCustomConfig.json", new File(store, "businessTripCustomConfig.json"));
        }
        if (storedConfig != null) {
            copy(storedConfig, new File(config, "config"));
        }
        return work;
    }

    /**
     * getResourceAsStream returns null for an unknown resource, so a misspelled resource path
     * fails here inside Files.copy.
     */
    private static void copy(String resource, File target) throws Exception {
        try (InputStream in = ConfigUpgradeTest.class.getResourceAsStream(resource)) {
            Files.copy(in, target.toPath());
        }
    }

    private static byte[] bytes(String resource) throws Exception {
        try (InputStream in = ConfigUpgradeTest.class.getResourceAsStream(resource)) {
            return in.readAllBytes();
        }
    }

    /**
     * File.list gives no defined order, so the names are sorted to make the array comparison
     * stable.
     */
    private static String[] storedFiles(File work) {
        String[] files = new File(work, "config/" + KEY).list();
        Arrays.sort(files);
        return files;
    }

    @Test
    void migratesTheCustomConfigOverTheDefault() throws Exception {
        File work = work(true, null);
        HostTestSupport.start(work);
        // The migrated config counts as edited, so the init configuration provider offers nothing more.
        assertArrayEquals(new String[] { "config" }, storedFiles(work));

        // Stores an action configuration for trip D/14/2023 of type kraj, so the load endpoint has
        // a trip whose config it can return.
        saveActionConf(actionConf("D/14/2023", "kraj", "POLAND"));
        // A diet of 38.0 here, against the 45.0 that ConfigurationTest gets from the shipped
        // config, shows that the custom values replaced the defaults.
        HostTestSupport.mvc().perform(post("/businessTrip/config/load").param("delegationId", "D/14/2023"))
                .andExpect(jsonPath("$.jsonConf.kraj.dieta").value(38.0))
                .andExpect(jsonPath("$.jsonConf.kraj.ryczalt_nocleg").value(45.0))
                .andExpect(jsonPath("$.jsonConf.kilometrowka[1][1]").value("0.8358"))
                .andExpect(jsonPath("$.jsonConf.zagranica.dieta.Niemcy[1]").value("49"))
                .andExpect(jsonPath("$.jsonConf.hide_financed_accommodation").value(false));
    }

    /** What the custom config leaves out keeps the value the config merged into has, though the getters give defaults. */
    @Test
    void keepsWhatTheCustomConfigLeavesOut() {
        // Each value set here is one that the JSON below leaves out, so every assert checks a
        // field that the merge had to keep.
        JsonConf config = new JsonConf();
        config.setKraj(new DomesticConf());
        config.setZagranica(new ForeignConf());
        config.getZagranica().setSumowac_czas_w_kraju_do_liczenia_delegacji(false);
        config.setNawa_polskiej_waluty("EUR");
        config.setMinimumDistanceForDietCalculation(30);
        config.setSettlementCountry(SettlementCountry.CROATIA);

        // Gson builds the source from JSON that names only kraj.dieta and an empty zagranica
        // object.
        config.overWriteWithoutTranslations(new Gson().fromJson("{\"kraj\": {\"dieta\": 38.0}, \"zagranica\": {}}", JsonConf.class));

        // getCurrencyName reads the value that setNawa_polskiej_waluty wrote, so "EUR" proves the
        // target's currency was kept.
        assertEquals("EUR", config.getCurrencyName());
        assertEquals(30, config.getMinimumDistanceForDietCalculation());
        assertEquals(SettlementCountry.CROATIA, config.getSettlementCountry());
        assertEquals(false, config.getZagranica().getSumowac_czas_w_kraju_do_liczenia_delegacji());
    }

    @Test
    void createsNothingOverAStoredConfigOrWithoutACustomConfig() throws Exception {
        // Both the old custom file and a stored config exist here, and the stored file has to come
        // out byte for byte unchanged.
        File work = work(true, "/config/Config-2023-01-17.json");
        HostTestSupport.start(work);
        assertArrayEquals(new String[] { "config" }, storedFiles(work));
        assertArrayEquals(bytes("/config/Config-2023-01-17.json"), Files.readAllBytes(new File(work, "config/" + KEY + "/config").toPath()));

        // Without a custom config the change creates nothing: "config" is the base file the init configuration provider offers.
        work = work(false, null);
        HostTestSupport.start(work);
        // Without a custom file, startup stores the 2022-11-29 base file as config and adds
        // Config-2023-01-17.json beside it.
        assertArrayEquals(new String[] { "Config-2023-01-17.json", "config" }, storedFiles(work));
        assertArrayEquals(bytes("/config/Config-2022-11-29.json"), Files.readAllBytes(new File(work, "config/" + KEY + "/config").toPath()));
    }
}
