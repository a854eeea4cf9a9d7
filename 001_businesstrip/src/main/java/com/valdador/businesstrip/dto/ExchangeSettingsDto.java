/*
 * Holds exchange-rate settings as strings and string arrays, with Lombok @Data generating
 * accessors, equals, hashCode and toString.
 */
package com.valdador.businesstrip.dto;

import lombok.Data;

@Data
public class ExchangeSettingsDto {
    private String stageWithContinuouslyRefreshedExchange;
    private String idReadFieldName;
    private String refreshingTodayOrFromField;
    private String exchangeRateDateType;
    private String exchangeRateSource;
    private String exchangeRateDataSourceId;
    /**
     * Lombok setters store the array reference passed in, not a copy.
     */
    private String[] datasourceInputParametersId;
    private String[] datasourceInputParametersValue;

}
