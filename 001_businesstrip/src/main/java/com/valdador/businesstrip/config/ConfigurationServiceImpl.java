/*
 * Reads every readable configuration file of the plugin through ConfigurationFileService, parses
 * each one as JSON into a JsonConf, and publishes the list to Configuration, giving undated
 * configs a default effective date. save turns an ActionConfDto for one delegation into an
 * ActionConf, section by section, and stores it in Configuration's cache under its input id.
 * loadConfiguration has to run before Configuration can answer config lookups, and save has to run
 * for a delegation before its ActionConf can be read.
 */
package com.valdador.businesstrip.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.businesstrip.config.data.ActionConf;
import com.valdador.businesstrip.config.data.ExchangeSettings;
import com.valdador.businesstrip.config.data.InputParams;
import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.config.data.OtherParams;
import com.valdador.businesstrip.config.data.OutputParams;
import com.valdador.businesstrip.config.data.PdfConf;
import com.valdador.businesstrip.dto.ActionConfDto;
import com.valdador.businesstrip.dto.ExchangeSettingsDto;
import com.valdador.businesstrip.dto.InputParamsDto;
import com.valdador.businesstrip.dto.OtherParamsDto;
import com.valdador.businesstrip.dto.OutputParamsDto;
import com.valdador.businesstrip.dto.PdfConfDto;
import com.valdador.businesstrip.settlement.SettlementCountry;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.content.exception.NoSuchConfigurationException;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service("configurationService")
public class ConfigurationServiceImpl implements ConfigurationService {

    public static final String DEFAULT_CONFIG_PATH = "config/businessTripDefaultConfig.json";
    public static final String CUSTOM_CONFIG_PATH = "config/businessTripCustomConfig.json";
    public static final String CONFIGURATION_READABLE_ID = "config";

    /**
     * One mapper is shared by all parses; Jackson's ObjectMapper can be used from several threads
     * once it is configured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private Plugin plugin;

    @Autowired
    private ConfigurationFileService configurationFileService;

    @Override
    @SneakyThrows
    public void loadConfiguration() {
        // @SneakyThrows lets an IOException from here leave this method without being declared. An
        // empty list is published as it is, which later makes the newest-config fallback in
        // Configuration fail.
        List<JsonConf> configs = getAllConfigs();
        configs.forEach(config -> {
            // Configs without an effective date get a fixed default one. This keeps the date
            // comparator in setAllJsonConfigs from failing on null, and makes such configs apply
            // to any lookup date on or after that default.
            if (config.getEffectiveDate() == null) {
                config.setEffectiveDate(LocalDate.parse("1999-01-01"));
            }
        });

        // Replaces the whole list, so configs from an earlier load that can no longer be read
        // disappear.
        Configuration.setAllJsonConfigs(configs);
    }

    @Override
    public List<JsonConf> getAllConfigs() throws IOException {
    	List<JsonConf> allConfigs = new ArrayList<JsonConf>();
        // The catch wraps the whole loop, so if NoSuchConfigurationException is raised partway
        // through, the configs read so far are still returned.
        try {
            String[] configsFiles = configurationFileService.getAllReadableFilesIds(plugin.getKey());
            for (String configFile: configsFiles) {
                // Files with invalid JSON come back as null and are skipped; any other IOException
                // aborts the whole load.
                JsonConf config = getJsonConfig(configFile);
                if (config != null) {
                    allConfigs.add(config);
                }
            }
        } catch (NoSuchConfigurationException ex) {
            log.warn("Configuration file does not exist");
        }
        return allConfigs;
    }

    private JsonConf getJsonConfig(String configFile) throws IOException {
        try {
            // try-with-resources closes the stream even when reading or parsing fails.
            try (InputStream inputStream = configurationFileService.readFile(plugin.getKey(), configFile)){
                // The whole file is read into memory as UTF-8 before Jackson parses it.
                String content = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                return objectMapper.readValue(content, JsonConf.class);
            }
        } catch (JsonProcessingException e) {
            log.error("Wrong JSON format in config file {}. Error: {}", configFile, e);
        } return null;
    }

    @Override
    public void save(ActionConfDto params) {
        // Each helper builds a fresh object from one DTO section and attaches it to the
        // ActionConf. The helpers are independent of each other, but caching must come last so
        // that the input id is already set. The helpers dereference their DTOs, so a null
        // inputParams, outputParams, either PDF section, exchange section or otherParams ends in a
        // NullPointerException and nothing is cached.
        ActionConf actionConf = new ActionConf();

        saveInputParams(params.getInputParams(), actionConf);
        saveOutputParams(params.getOutputParams(), actionConf);
        saveSummaryPdfParams(params.getGeneratingSettlementSummaryPdf(), actionConf);
        saveCardPdfParams(params.getGeneratingCarCardPdf(), actionConf);
        saveExchangeParams(params.getExchangeForForeignBusinessTripsSettlement(), actionConf);
        saveSpendingNamesParam(params.getSpendingNames(), actionConf);
        saveSpendingTypesParam(params.getSpendingTypes(), actionConf);
        savePaymentMethodsParam(params.getPaymentMethods(), actionConf);
        saveDocumentTypesParam(params.getDocumentTypes(), actionConf);
        saveFieldsToHideParam(params.getFieldsToHide(), actionConf);
        saveOtherParams(params.getOtherParams(), actionConf);
        saveActivityVariableParams(params.getActivityVariableParams(), actionConf);
        saveAdvancesParams(params.getAdvanceAmounts(), params.getAdvanceCurrencies(), actionConf);

        // Stored under inputParams.id; a blank id is logged and dropped, leaving the delegation
        // without an ActionConf.
        Configuration.setActionConf(actionConf);
    }

    /**
     * Copies every field one to one; a field the DTO leaves null stays null.
     */
    private void saveInputParams(InputParamsDto inputParamsDto, ActionConf actionConf) {
    	InputParams inputParams = new InputParams();
        inputParams.setActivityId(inputParamsDto.getActivityId());
        inputParams.setAdvanceDate(inputParamsDto.getAdvanceDate());
        inputParams.setCity(inputParamsDto.getCity());
        inputParams.setCountry(inputParamsDto.getCountry());
        inputParams.setFinishDate(inputParamsDto.getFinishDate());
        inputParams.setGoal(inputParamsDto.getGoal());
        inputParams.setId(inputParamsDto.getId());
        inputParams.setPersonName(inputParamsDto.getPersonName());
        inputParams.setProcessId(inputParamsDto.getProcessId());
        inputParams.setStartDate(inputParamsDto.getStartDate());
        inputParams.setTransportType(inputParamsDto.getTransportType());
        inputParams.setType(inputParamsDto.getType());
        inputParams.setTransport(inputParamsDto.getTransport());
        inputParams.setVehicleBrand(inputParamsDto.getVehicleBrand());
        inputParams.setRegistrationNumber(inputParamsDto.getRegistrationNumber());
        inputParams.setVehicleUserAddress(inputParamsDto.getVehicleUserAddress());
        inputParams.setEngineCapacity(inputParamsDto.getEngineCapacity());

        actionConf.setInputParams(inputParams);
    }

    /**
     * The map is passed to the setter as received, with no conversion or validation.
     */
    private void saveActivityVariableParams(Map<String, Object> activityVariableParams, ActionConf actionConf) {
        actionConf.setActivityVariableParams(activityVariableParams);
    }

    /**
     * Both arrays are passed on as received; nothing here checks that their shapes match.
     */
    private void saveAdvancesParams(Double[][] advanceAmounts, String[][] advanceCurrencies, ActionConf actionConf) {
        actionConf.setAdvanceAmounts(advanceAmounts);
        actionConf.setAdvanceCurrencies(advanceCurrencies);
    }

    /**
     * Only the four table parameter sets are carried over, each passed through without conversion.
     */
    private void saveOutputParams(OutputParamsDto outputParamsDto, ActionConf actionConf) {
        OutputParams outputParams = new OutputParams();
        outputParams.setSpendingsTableParams(outputParamsDto.getSpendingsTableParams());
        outputParams.setSummaryTableParams(outputParamsDto.getSummaryTableParams());
        outputParams.setCostsTableParams(outputParamsDto.getCostsTableParams());
        outputParams.setRoutesTableParams(outputParamsDto.getRoutesTableParams());

        actionConf.setOutputParams(outputParams);
    }

    /**
     * Same three-field mapping as saveCardPdfParams; the two differ only in which ActionConf slot
     * receives the result.
     */
    private void saveSummaryPdfParams(PdfConfDto generatingSettlementSummaryPdf, ActionConf actionConf) {
    	PdfConf summaryPdf = new PdfConf();
        summaryPdf.setRun(generatingSettlementSummaryPdf.getRun());
        summaryPdf.setDocumentClass(generatingSettlementSummaryPdf.getDocumentClass());
        summaryPdf.setTemplateName(generatingSettlementSummaryPdf.getTemplateName());

        actionConf.setSummaryPdf(summaryPdf);
    }

    private void saveCardPdfParams(PdfConfDto generatingCarCardPdf, ActionConf actionConf) {
    	PdfConf cardPdf = new PdfConf();
        cardPdf.setRun(generatingCarCardPdf.getRun());
        cardPdf.setDocumentClass(generatingCarCardPdf.getDocumentClass());
        cardPdf.setTemplateName(generatingCarCardPdf.getTemplateName());

        actionConf.setCardPdf(cardPdf);
    }

    /**
     * Copies all eight exchange-rate settings one to one, without validating their values.
     */
    private void saveExchangeParams(ExchangeSettingsDto exchangeForForeignBusinessTripsSettlement, ActionConf actionConf) {
    	ExchangeSettings exchangeSettings = new ExchangeSettings();
        exchangeSettings.setStageWithContinuouslyRefreshedExchange(exchangeForForeignBusinessTripsSettlement.getStageWithContinuouslyRefreshedExchange());
        exchangeSettings.setRefreshingTodayOrFromField(exchangeForForeignBusinessTripsSettlement.getRefreshingTodayOrFromField());
        exchangeSettings.setExchangeRateDateType(exchangeForForeignBusinessTripsSettlement.getExchangeRateDateType());
        exchangeSettings.setIdReadFieldName(exchangeForForeignBusinessTripsSettlement.getIdReadFieldName());
        exchangeSettings.setExchangeRateSource(exchangeForForeignBusinessTripsSettlement.getExchangeRateSource());
        exchangeSettings.setExchangeRateDataSourceId(exchangeForForeignBusinessTripsSettlement.getExchangeRateDataSourceId());
        exchangeSettings.setDatasourceInputParametersId(exchangeForForeignBusinessTripsSettlement.getDatasourceInputParametersId());
        exchangeSettings.setDatasourceInputParametersValue(exchangeForForeignBusinessTripsSettlement.getDatasourceInputParametersValue());

        actionConf.setExchangeSettings(exchangeSettings);
    }

    /**
     * This helper and the next three pass their arrays straight to ActionConf, without checks or
     * conversion.
     */
    private void saveSpendingNamesParam(String[][] spendingNames, ActionConf actionConf) {
        actionConf.setSpendingNames(spendingNames);
    }

    private void saveSpendingTypesParam(String[][] spendingTypes, ActionConf actionConf) {
        actionConf.setSpendingTypes(spendingTypes);
    }

    private void savePaymentMethodsParam(String[][] paymentMethods, ActionConf actionConf) {
        actionConf.setPaymentMethods(paymentMethods);
    }

    private void saveDocumentTypesParam(String[][] documentTypes, ActionConf actionConf) {
        actionConf.setDocumentTypes(documentTypes);
    }

    private void saveFieldsToHideParam(Set<String> fieldsToHide, ActionConf actionConf) {
        actionConf.setFieldsToHide(fieldsToHide);
    }

    private void saveOtherParams(OtherParamsDto otherParamsDto, ActionConf actionConf) {
        OtherParams otherParams = new OtherParams();
        otherParams.setIsReadOnlyMode(otherParamsDto.getIsReadOnlyMode());
        otherParams.setIsSettlementWindowVisible(otherParamsDto.getIsSettlementWindowVisible());
        otherParams.setIsSpendingTableVisible(otherParamsDto.getIsSpendingTableVisible());
        otherParams.setIsWarningIfDatesNotSynchronized(otherParamsDto.getIsWarningIfDatesNotSynchronized());
        otherParams.setItsHistoryView(otherParamsDto.getItsHistoryView());
        otherParams.setIsGridValuesCentered(otherParamsDto.getIsGridValuesCentered());

        // The country stays null when the DTO sends none. Configuration then treats the delegation
        // as having no country and serves the newest config, whatever the date.
        SettlementCountry settlementCountry = null;
        if (otherParamsDto.getSettlementCountry() != null) {
            try {
                // valueOf needs the exact constant name: "POLAND" maps to POLAND, while "poland",
                // an empty string or any unknown name throws and is replaced by POLAND below.
                settlementCountry = SettlementCountry.valueOf(otherParamsDto.getSettlementCountry());
            } catch (IllegalArgumentException e) {
                log.warn("Nieznany kraj: {}, używam domyślnego {}", otherParamsDto.getSettlementCountry(), SettlementCountry.POLAND);
                settlementCountry = SettlementCountry.POLAND;
            }
        }
        otherParams.setSettlementCountry(settlementCountry);

        actionConf.setOtherParams(otherParams);
    }

}
