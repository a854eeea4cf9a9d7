/*
 * Lombok @Data holder for an action's configuration: input, output and other parameter objects,
 * two PDF settings, exchange settings and tabular options.
 */
package com.valdador.businesstrip.dto;

import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class ActionConfDto {

    private InputParamsDto inputParams;
    private OutputParamsDto outputParams;
    private OtherParamsDto otherParams;
    private PdfConfDto generatingSettlementSummaryPdf;
    private PdfConfDto generatingCarCardPdf;
    private ExchangeSettingsDto exchangeForForeignBusinessTripsSettlement;

    /**
     * These two-dimensional arrays carry rows of option values, and this class does not fix their
     * column layout.
     */
    private String[][] spendingNames;
    private String[][] spendingTypes;
    private String[][] paymentMethods;
    private String[][] documentTypes;
    private Set<String> fieldsToHide;
    private Double[][] advanceAmounts;
    private String[][] advanceCurrencies;
    /**
     * This is a free-form map, so readers must cast its values.
     */
    private Map<String, Object> activityVariableParams;
}
