/*
 * Mutable holder of one action's settings, with Lombok-generated getters, setters, equals,
 * hashCode and toString: three parameter groups, two PDF setups, exchange settings, several
 * two-dimensional tables of strings or amounts, a set of fields to hide and free-form activity
 * variables.
 */
package com.valdador.businesstrip.config.data;

import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class ActionConf {
    private InputParams inputParams;
    private OutputParams outputParams;
    private OtherParams otherParams;
    private PdfConf summaryPdf;
    private PdfConf cardPdf;
    private ExchangeSettings exchangeSettings;
    private String[][] spendingNames;
    private String[][] spendingTypes;
    private String[][] paymentMethods;
    private String[][] documentTypes;
    private Set<String> fieldsToHide;
    private Double[][] advanceAmounts;
    private String[][] advanceCurrencies;
    private Map<String, Object> activityVariableParams;
}
