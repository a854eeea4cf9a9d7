/*
 * Tests config loading for a trip and the files the plug-in stores in its config folder at
 * startup. workWithStoredConfig prepares a temporary folder with a stored "config" and optional
 * dated files. HostTestSupport.start then starts the host on that folder, and storedFiles lists
 * what the folder holds afterwards. The load test goes through the /businessTrip/config/load
 * endpoint with and without a trip id.
 */
package com.valdador.businesstrip;

import static com.valdador.businesstrip.HostTestSupport.KEY;
import static com.valdador.businesstrip.HostTestSupport.actionConf;
import static com.valdador.businesstrip.HostTestSupport.saveActionConf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J3 the configuration the settlement window loads, J13 the files the plug-in offers the config manager at its start. */
class ConfigurationTest {

    /** The first resource stored as "config", the others under their own names. */
    private static File workWithStoredConfig(String resource, String... others) throws Exception {
        // The resource is stored under the name "config" whatever its own name is, and the other
        // resources keep their own names.
        File work = Files.createTempDirectory("host").toFile();
        File folder = new File(work, "config/" + KEY);
        folder.mkdirs();
        try (InputStream in = ConfigurationTest.class.getResourceAsStream(resource)) {
            Files.copy(in, new File(folder, "config").toPath());
        }
        for (String other : others) {
            try (InputStream in = ConfigurationTest.class.getResourceAsStream(other)) {
                // new File(other).getName() keeps only the last path element, so
                // "/config/Config-2023-01-01.json" is stored as "Config-2023-01-01.json".
                Files.copy(in, new File(folder, new File(other).getName()).toPath());
            }
        }
        return work;
    }

    private static String[] storedFiles(File work) {
        String[] files = new File(work, "config/" + KEY).list();
        // The names are sorted because File.list gives no defined order, and the expected arrays
        // below are in sorted order.
        java.util.Arrays.sort(files);
        return files;
    }

    @Test
    void loadsConfigInForceForTheTrip() throws Exception {
        // Starts the host without a prepared folder, so the shipped configs are used; the expected
        // effective_date of 2023-01-17 is the newest of them.
        HostTestSupport.start();
        saveActionConf(actionConf("D/3/2023", "kraj", "POLAND"));

        // The trip's action configuration from saveActionConf is returned next to the config, with
        // the trip id as inputParams.id and the settlement country as
        // otherParams.settlementCountry.
        HostTestSupport.mvc().perform(post("/businessTrip/config/load").param("delegationId", "D/3/2023"))
                .andExpect(jsonPath("$.jsonConf.effective_date").value("2023-01-17"))
                .andExpect(jsonPath("$.jsonConf.kraj.dieta").value(45.0))
                .andExpect(jsonPath("$.jsonConf.kilometrowka[1][1]").value("1.15"))
                .andExpect(jsonPath("$.actionConf.inputParams.id").value("D/3/2023"))
                .andExpect(jsonPath("$.actionConf.otherParams.settlementCountry").value("POLAND"))
                .andExpect(jsonPath("$.decimalseparator").value(","));

        // a second load gives the same rows: one translation appended to each, none stored
        HostTestSupport.mvc().perform(post("/businessTrip/config/load").param("delegationId", "D/3/2023"))
                .andExpect(jsonPath("$.jsonConf.kilometrowka[1].length()").value(3))
                .andExpect(jsonPath("$.jsonConf.srodek_transportu[0].length()").value(2))
                .andExpect(jsonPath("$.jsonConf.zagranica.kraje[0].length()").value(2));
        // without a trip: the newest config and no action configuration
        HostTestSupport.mvc().perform(post("/businessTrip/config/load"))
                .andExpect(jsonPath("$.jsonConf.effective_date").value("2023-01-17"))
                .andExpect(jsonPath("$.actionConf").doesNotExist());
    }

    @Test
    void offersBaseAndNewestConfigWhenNoneIsStored() throws Exception {
        File work = Files.createTempDirectory("host").toFile();
        HostTestSupport.start(work);
        // From an empty folder, startup writes two files: the base config and the newest dated
        // config.
        assertArrayEquals(new String[] { "Config-2023-01-17.json", "config" }, storedFiles(work));
    }

    @Test
    void offersNewestConfigOverAnUneditedDefault() throws Exception {
        // The stored config is the unchanged 2022-11-29 base file, so the newest, 2023-01-17, is
        // still added.
        File work = workWithStoredConfig("/config/Config-2022-11-29.json");
        HostTestSupport.start(work);
        assertArrayEquals(new String[] { "Config-2023-01-17.json", "config" }, storedFiles(work));
    }

    @Test
    void offersNothingOverTheNewestAndTheNewestOverUndatedDefaults() throws Exception {
        // The stored config is already the newest, so nothing is added, and the older dated file
        // that was placed beside it stays.
        File work = workWithStoredConfig("/config/Config-2023-01-17.json", "/config/Config-2023-01-01.json");
        HostTestSupport.start(work);
        assertArrayEquals(new String[] { "Config-2023-01-01.json", "config" }, storedFiles(work));

        // The stored config is the base file and only an older dated file lies beside it, so
        // Config-2023-01-17.json is added.
        work = workWithStoredConfig("/config/Config-2022-11-29.json", "/config/Config-2022-07-28.json");
        HostTestSupport.start(work);
        assertArrayEquals(new String[] { "Config-2022-07-28.json", "Config-2023-01-17.json", "config" }, storedFiles(work));
    }

    @Test
    void offersNothingOverAnEditedConfig() throws Exception {
        // With an edited config stored, startup adds no file next to it.
        File work = workWithStoredConfig("/edited-config.json");
        HostTestSupport.start(work);
        assertArrayEquals(new String[] { "config" }, storedFiles(work));
    }
}
