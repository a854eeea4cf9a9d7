package com.valdador.businesstrip.config.data;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Key of the exchange rate caches: currency symbol and date (yyyy-MM-dd).
 */
@Data
@AllArgsConstructor
public class RateKey {
    private String exchangeSymbol;
    private String date;
}
