/*
 * Decides which bundled JSON config files to hand the configuration manager at startup.
 * getInitConfigurations loads the stored configs through configurationService, picks one with
 * getLastPCMConfig, and compares it against the defaultConfigs list, whose last entry is treated
 * as the newest. With nothing stored it offers a fixed base file plus the newest file. If the
 * stored config already carries the newest date, nothing is offered. If it is byte-for-byte equal,
 * as Gson JSON, to a bundled file with the same date, only the newest file is offered; otherwise
 * nothing is. Every file is read from the plugin's resources under "config/".
 */
package com.valdador.businesstrip.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.initconfiguration.InitConfigurationDto;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.initconfiguration.InitConfigurationProvider;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.model.FileType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Value;
import org.apache.commons.io.IOUtils;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Works out which bundled config files to offer the configuration manager. The choice depends on
 * the stored config with a non-null effective date that has the latest date, or on the only
 * stored config if there is just one.
 */
public class InitConfigurationProviderImpl implements InitConfigurationProvider {

    /**
     * serializeNulls makes null fields appear in the JSON text, so a null in one config and a
     * missing value in the other still compare unequal at the string check below; both sides use
     * this same instance, so pretty printing affects neither.
     */
    private final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .serializeNulls()
            .create();

    /**
     * Order matters: the last entry is taken as the newest by isLastConfigActual and
     * getLastConfigInitConfigurationDto, so a new file must be appended at the end with a non-null
     * date.
     */
    private final List<DefaultConfig> defaultConfigs = Arrays.asList(
            new DefaultConfig(null, "businessTripDefaultConfig.json"),
            new DefaultConfig(null, "Config-2022-07-28.json"),
            new DefaultConfig(null, "Config-2022-11-29.json"),
            new DefaultConfig("2023-01-01", "Config-2023-01-01.json"),
            new DefaultConfig("2023-01-17", "Config-2023-01-17.json")
    );

    @Autowired
    private Plugin plugin;

    @Autowired
    private ConfigurationService configurationService;

    public List<InitConfigurationDto> getInitConfigurations() {
        try {
            final JsonConf lastPCMConfig = getLastPCMConfig();

            // Nothing stored yet: both the base file and the newest file are offered, in that
            // order, in a fixed-size list.
            if (lastPCMConfig == null) {
                return Arrays.asList(
                        getBaseConfigInitConfiguration(),
                        getLastConfigInitConfigurationDto()
                );
            }

            // A stored config without a date never counts as current here, because the newest
            // entry's non-null date is the receiver of equals.
            if (isLastConfigActual(lastPCMConfig)) {
                return new ArrayList<>();
            }

            // Objects.equal is null-safe, so a stored config with no date matches the three
            // undated entries, while one dated 2023-01-01 matches only Config-2023-01-01.json.
            final List<DefaultConfig> defaultConfigsWithSameEffectiveDate = defaultConfigs.stream()
                    .filter(conf -> Objects.equal(conf.getEffectiveDate(), lastPCMConfig.getEffectiveDate())
                    ).collect(Collectors.toList());

            for (DefaultConfig defaultConfig : defaultConfigsWithSameEffectiveDate) {
                final JsonConf defaultConfigWithSameDate = getDefaultConfig(defaultConfig.getConfigFileName());

                // The match is on the whole JSON text, so a stored config that differs from the
                // bundled file in any field is left alone and gets no offer.
                if (configToString(lastPCMConfig).equals(configToString(defaultConfigWithSameDate))) {
                    return Arrays.asList(getLastConfigInitConfigurationDto());
                }
            }

            return new ArrayList<>();
        } catch (IOException e) {
            // Reading stored configs or resources can throw; the trace is printed and control
            // falls through to the empty list below.
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    private boolean isLastConfigActual(JsonConf lastPCMConfig) {
        final DefaultConfig lastDefaultConfig = defaultConfigs.get(defaultConfigs.size() - 1);
        // Throws NullPointerException if the last defaultConfigs entry is ever given a null date.
        return lastDefaultConfig.getEffectiveDate().equals(lastPCMConfig.getEffectiveDate());
    }

    private String configToString(JsonConf config) {
        return gson.toJson(config);
    }

    private JsonConf getDefaultConfig(String configFileName) throws IOException {
        // try-with-resources closes the resource stream once its content has been read into a
        // string.
        try (InputStream inputStream = plugin.getResource("config/" + configFileName).getInputStream()) {
            final String content = IOUtils.toString(inputStream, StandardCharsets.UTF_8);

            // Parsing uses Jackson while the comparison uses Gson, so both libraries must see the
            // same fields on JsonConf.
            return new ObjectMapper().readValue(content, JsonConf.class);
        }
    }

    private InputStream getDefaultConfigInputStream(String configFileName) throws IOException {
        // The stream is returned open, so whoever receives it is responsible for closing it.
        return plugin.getResource("config/" + configFileName).getInputStream();
    }

    /**
     * No configs gives null and one config is returned even without a date. With several, undated
     * ones are skipped and the latest date wins. If none has a date, the first one is returned.
     */
    private JsonConf getLastPCMConfig() throws IOException {
        final List<JsonConf> allConfigs = configurationService.getAllConfigs();

        if (allConfigs.size() == 0) {
            return null;
        } else if (allConfigs.size() == 1) {
            return allConfigs.get(0);
        }

        // Example: stored configs dated null, 2022-11-29 and 2023-01-01 yield the 2023-01-01 one.
        return allConfigs.stream()
                .filter(config -> config.getEffectiveDate() != null)
                .max(Comparator.comparing(JsonConf::getEffectiveDate))
                .orElse(allConfigs.get(0));
    }

    private InitConfigurationDto getBaseConfigInitConfiguration() throws IOException {
        // The base file is named directly, not taken from defaultConfigs, and is offered under
        // ConfigurationServiceImpl.CONFIGURATION_READABLE_ID rather than its file name.
        final InputStream baseDefaultConfigInputStream = getDefaultConfigInputStream("Config-2022-11-29.json");

        return new InitConfigurationDto(ConfigurationServiceImpl.CONFIGURATION_READABLE_ID, FileType.JSON, baseDefaultConfigInputStream);
    }

    private InitConfigurationDto getLastConfigInitConfigurationDto() throws IOException {
        // The newest file is offered with its own file name as its id.
        final String lastDefaultConfigFileName = defaultConfigs.get(defaultConfigs.size() - 1).getConfigFileName();
        final InputStream lastDefaultConfigInputStream = getDefaultConfigInputStream(lastDefaultConfigFileName);

        return new InitConfigurationDto(lastDefaultConfigFileName, FileType.JSON, lastDefaultConfigInputStream);
    }

    @Value
    final class DefaultConfig {

        private final LocalDate effectiveDate;
        private final String configFileName;

        public DefaultConfig(String effectiveDate, String configFileName) {
            // LocalDate.parse expects yyyy-MM-dd text; a null date stays null so the entry matches
            // undated stored configs.
            this.effectiveDate = effectiveDate != null ? LocalDate.parse(effectiveDate) : null;
            this.configFileName = configFileName;
        }

    }
}
