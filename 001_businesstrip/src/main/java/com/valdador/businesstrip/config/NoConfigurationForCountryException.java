/*
 * Unchecked exception whose message names, through its toString, the settlement country that has
 * no configuration.
 */
package com.valdador.businesstrip.config;

import com.valdador.businesstrip.settlement.SettlementCountry;

public class NoConfigurationForCountryException extends RuntimeException {

    public NoConfigurationForCountryException(SettlementCountry country) {
        super("No configuration for settlement country " + country);
    }
}
