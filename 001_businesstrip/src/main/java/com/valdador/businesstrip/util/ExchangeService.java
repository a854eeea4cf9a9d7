/*
 * Contract for fetching exchange rates for a date. It offers per-currency maps or single rates
 * from NBP or ECB, and rate maps from a data source identified by id and driven by input
 * parameters. The bulk NBP and ECB methods also take the domestic currency.
 */
package com.valdador.businesstrip.util;

import com.valdador.businesstrip.dto.RateDto;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public interface ExchangeService {

    HashMap<String, RateDto> getLastNbpExchanges(Set<String> currenciesNames, LocalDate date, String domesticCurrency) throws Exception;

    RateDto getLastNbpExchange(String currency, LocalDate date) throws Exception;

    HashMap<String, RateDto> getLastECBExchanges(Set<String> currenciesNames, LocalDate date, String domesticCurrency) throws Exception;

    RateDto getLastECBExchange(final String currency, final LocalDate date);

    /**
     * Like getLastECBExchange, this method declares no checked exception, unlike the other
     * lookups.
     */
    HashMap<String, RateDto> getRateFromDataSource(final String dataSourceId,
                                                   final Map<String, String> inputParams,
                                                   final Set<String> currenciesNames,
                                                   final LocalDate date);

}
