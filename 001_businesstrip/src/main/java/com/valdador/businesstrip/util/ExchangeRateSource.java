/*
 * Lists three exchange-rate sources: NBP, ECB and a generic data source.
 */
package com.valdador.businesstrip.util;

public enum ExchangeRateSource {
    NBP,
    ECB,
    DATA_SOURCE,
}
