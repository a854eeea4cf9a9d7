package com.valdador.businesstrip.dto;

import lombok.Data;

/**
 * A mid exchange rate of one day (effectiveDate as yyyy-MM-dd).
 */
@Data
public class RateDto {
    private String effectiveDate;
    private Double mid;
    private String exchangeSymbol;
}
