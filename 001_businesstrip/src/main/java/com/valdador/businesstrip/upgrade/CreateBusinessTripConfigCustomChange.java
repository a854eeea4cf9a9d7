/*
 * Seeds the plugin's JSON configuration file during a Liquibase upgrade from a custom config held
 * in the plugin store. execute reads the custom config. Only when that config parses and the
 * configuration file does not exist yet is the file created, filled with the bundled default
 * config overlaid by the custom values, and saved as pretty-printed UTF-8 JSON. Spring beans are
 * fetched through the static BusinessTripSpringContext, so that context must be set before
 * Liquibase runs this change. Running it again after the file exists does nothing.
 */
package com.valdador.businesstrip.upgrade;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdador.businesstrip.config.ConfigurationServiceImpl;
import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.exception.DMException;
import com.valdador.businesstrip.util.BusinessTripSpringContext;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginStore;
import com.valdador.plugin.framework.PluginStoreResource;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

public class CreateBusinessTripConfigCustomChange implements CustomTaskChange {

    /**
     * Pretty printing keeps the saved file readable, and serializeNulls writes null fields as
     * explicit JSON nulls instead of dropping them.
     */
    private final Gson gson =  new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    @Override
    @SneakyThrows
    public void execute(Database database) {
        JsonConf customConfig = getCustomConfig();
        if (customConfig != null) {
            ConfigurationFileService configurationFileService = BusinessTripSpringContext.getBean(ConfigurationFileService.class);
            Plugin plugin = BusinessTripSpringContext.getBean(Plugin.class);
            // The existence check makes this a one-time seed, so an existing configuration file is
            // never overwritten.
            if (!configurationFileService.doesFileExist(plugin.getKey(), ConfigurationServiceImpl.CONFIGURATION_READABLE_ID)) {
                configurationFileService.createFile(plugin.getKey(), ConfigurationServiceImpl.CONFIGURATION_READABLE_ID, FileType.JSON);
                String config = getOldConfigFileContent(plugin, customConfig);
                configurationFileService.saveFile(plugin.getKey(), ConfigurationServiceImpl.CONFIGURATION_READABLE_ID, new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
            }
        }
    }


    /**
     * Starts from the bundled default config, overlays the custom values with
     * overWriteWithoutTranslations, and serializes the merged object with the shared gson.
     */
    private String getOldConfigFileContent(final Plugin plugin, final JsonConf customConfig) throws IOException, DMException {
        JsonConf config = getDefaultConfig(plugin);
        config.overWriteWithoutTranslations(customConfig);
        return gson.toJson(config);
    }

    private JsonConf getDefaultConfig(final Plugin plugin) throws DMException, IOException {
        Resource resource = plugin.getResource(ConfigurationServiceImpl.DEFAULT_CONFIG_PATH);
        if(resource == null) {
            return null;
        }
        return readConfig(resource.getInputStream());
    }

    private JsonConf readConfig(final InputStream input) {
        try (InputStream is = input) {
            String file_str = IOUtils.toString(is, StandardCharsets.UTF_8);
            // Tabs and newlines are stripped before parsing, so any such characters inside JSON
            // string values are removed as well.
            file_str = file_str.replace("\t", "").replace("\n",  "");

            return gson.fromJson(file_str, JsonConf.class);
        } catch (Exception e) {
            // an unreadable config is treated as missing
        }
        return null;
    }

    /**
     * Reads the custom config from the plugin store. It returns null when no resource is stored at
     * that path or the content cannot be parsed.
     */
    private JsonConf getCustomConfig() throws IOException {
        PluginStore pluginStore = BusinessTripSpringContext.getBean(PluginStore.class);
        PluginStoreResource resource = pluginStore.read(ConfigurationServiceImpl.CUSTOM_CONFIG_PATH);
        if(resource == null) {
            return null;
        }
        return readConfig(resource.getInputStream());
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public void setUp() throws SetupException {

    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {

    }

    @Override
    public ValidationErrors validate(Database database) {
        return null;
    }
}
