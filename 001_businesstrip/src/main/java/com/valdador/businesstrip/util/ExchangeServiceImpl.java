/*
 * Looks up exchange rates for a date from NBP, from the ECB or from a configured platform data
 * source, and returns RateDto objects keyed by currency symbol. NBP and ECB requests cover the ten
 * days ending on the requested date. From that response, the newest rate on or before the date is
 * picked. Rates for past dates are held in one Guava cache per web source, and each cache's loader
 * runs the same fetch path as uncached lookups. The batch methods give the domestic currency a
 * rate of 1.0 without a request, and they leave out any symbol whose lookup failed.
 */
package com.valdador.businesstrip.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdador.businesstrip.config.data.RateKey;
import com.valdador.businesstrip.dto.ExchangeDto;
import com.valdador.businesstrip.dto.RateDto;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.exception.ServiceException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service("exchangeService")
public class ExchangeServiceImpl implements ExchangeService {
    private static final Logger log = LoggerFactory.getLogger(ExchangeServiceImpl.class);

    /**
     * Supplies the data source instances read by getRateFromDataSource.
     */
    @Autowired
    private DataSourceService dataSourceService;
    private RestTemplate restTemplate = new RestTemplate();
    /**
     * Past-date NBP rates, at most 1000 keys, keyed by symbol and ISO date string. Guava does not
     * store a load that throws, so a failed lookup is tried again on the next call.
     */
    private LoadingCache<RateKey, RateDto> loadingCache =
            CacheBuilder
                    .newBuilder()
                    .maximumSize(1000)
                    .build(CacheLoader.from(key -> getLastExchange(key, ExchangeRateSource.NBP)));
    /**
     * Same as loadingCache, but loads from the ECB.
     */
    private LoadingCache<RateKey, RateDto> ECBCache =
            CacheBuilder
                    .newBuilder()
                    .maximumSize(1000)
                    .build(CacheLoader.from(key -> getLastExchange(key, ExchangeRateSource.ECB)));


    /**
     * The domestic currency is matched ignoring case and gets a mid of 1.0 dated with the
     * requested date. For example, with domestic "PLN" and symbols {pln, EUR}, the map holds pln
     * at 1.0 and EUR from NBP. A symbol whose lookup gives null has no entry, so callers must
     * expect missing keys.
     */
    @Override
    public HashMap<String, RateDto> getLastNbpExchanges(final Set<String> exchangesSymbols, final LocalDate date, final String domesticCurrencyName) throws Exception {
        log.debug("Wybrana data: {}.", date);
        HashMap<String, RateDto> results = new HashMap<>();
        for (String symbol : exchangesSymbols) {
            RateDto lastExchange = null;
            if (symbol.equalsIgnoreCase(domesticCurrencyName)) {
                lastExchange = new RateDto();
                lastExchange.setEffectiveDate(date.toString());
                lastExchange.setExchangeSymbol(symbol);
                lastExchange.setMid(1.0d);
            } else {
                lastExchange = getLastNbpExchange(symbol, date);
            }
            if (lastExchange != null) {
                results.put(symbol, lastExchange);
            }
        }
        return results;
    }

    /**
     * Only dates before today go through the cache; today or a later date is fetched on every call
     * and never stored. Any exception becomes null, including one raised when the response is
     * empty or holds no rate on a matching day.
     */
    @Override
    public RateDto getLastNbpExchange(final String exchangeSymbol, final LocalDate date) throws Exception {
        try {
            final RateKey rateKey = new RateKey(exchangeSymbol, date.toString());
            if (date.isBefore(LocalDate.now())) {
                return loadingCache.get(rateKey);
            }
            return getLastExchange(rateKey, ExchangeRateSource.NBP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same flow as getLastNbpExchanges, with each foreign symbol taken from getLastECBExchange.
     */
    @Override
    public HashMap<String, RateDto> getLastECBExchanges(final Set<String> exchangesSymbols, final LocalDate date, final String domesticCurrencyName) throws Exception {
        log.debug("Wybrana data: {}.", date);
        HashMap<String, RateDto> results = new HashMap<>();
        for (String symbol : exchangesSymbols) {
            RateDto lastExchange = null;
            if (symbol.equalsIgnoreCase(domesticCurrencyName)) {
                lastExchange = new RateDto();
                lastExchange.setEffectiveDate(date.toString());
                lastExchange.setExchangeSymbol(symbol);
                lastExchange.setMid(1.0d);
            } else {
                lastExchange = getLastECBExchange(symbol, date);
            }
            if (lastExchange != null) {
                results.put(symbol, lastExchange);
            }
        }
        return results;
    }

    /**
     * Same caching rule and null-on-failure as getLastNbpExchange, using ECBCache and the ECB
     * source.
     */
    @Override
    public RateDto getLastECBExchange(String exchangeSymbol, LocalDate date) {
        try {
            final RateKey rateKey = new RateKey(exchangeSymbol, date.toString());
            if (date.isBefore(LocalDate.now())) {
                return ECBCache.get(rateKey);
            }
            return getLastExchange(rateKey, ExchangeRateSource.ECB);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Queries the data source once per symbol. An unknown id throws IllegalArgumentException, and
     * an empty result throws ServiceException, which ends the whole batch.
     */
    @Override
    public HashMap<String, RateDto> getRateFromDataSource(final String dataSourceId, final Map<String, String> dataSourceInputParameters, final Set<String> exchangesSymbols, final LocalDate date) {
        HashMap<String, RateDto> results = new HashMap<>();
        DataSourceInstance dataSource = dataSourceService.getDataSource(dataSourceId);
        if (dataSource == null) {
            throw new IllegalArgumentException("Data supplier with id " + dataSourceId + " does not exist");
        }
        for (String symbol : exchangesSymbols) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("symbol", symbol);
            parameters.put("date", date.toString());
            // The caller's parameters go in last, so a caller key named "symbol" or "date"
            // replaces the generated one.
            parameters.putAll(dataSourceInputParameters);
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                log.debug("DataSource input parameter " + entry.getKey() + "=" + entry.getValue());
            }
            final CountedResult<Map<String, Object>> result = dataSource.execute(parameters, null);
            if (result.getData().size() == 0) {
                throw new ServiceException(
                        "DataSource '" + dataSourceId + "' did not return any data for parameters: " +
                                parameters.entrySet().stream().map(entry -> "  " + entry.getKey() + "=" + entry.getValue() + "  ").collect(Collectors.joining()));
            }
            RateDto rate = new RateDto();
            // Only the first row is read, and it must hold "date", "symbol" and "rate"; the rate's
            // text is parsed as a double. The map key stays the requested symbol, while the stored
            // symbol comes from the row.
            rate.setEffectiveDate(result.getData().get(0).get("date").toString());
            rate.setExchangeSymbol(result.getData().get(0).get("symbol").toString());
            rate.setMid(Double.valueOf(result.getData().get(0).get("rate").toString()));
            results.put(symbol, rate);
        }
        return results;
    }

    /**
     * Shared by both cache loaders and the uncached path. The key's date is parsed as ISO,
     * matching the LocalDate.toString form used to build keys. A null response throws
     * IllegalArgumentException, and the chosen rate's symbol is replaced by the code the response
     * reports.
     */
    private RateDto getLastExchange(final RateKey rateKey, ExchangeRateSource exchangeRateSource) {
        if (exchangeRateSource == ExchangeRateSource.DATA_SOURCE) {
            throw new IllegalArgumentException("Unsupported ExchangeRateSource: " + exchangeRateSource);
        }
        final LocalDate date = LocalDate.parse(rateKey.getDate());
        final ExchangeDto ex = getTenDaysExchanges(rateKey.getExchangeSymbol(), date, exchangeRateSource);
        if (ex == null) {
            throw new IllegalArgumentException();
        }
        final RateDto result = selectLastExchange(ex, date);
        result.setExchangeSymbol(ex.getCode());
        return result;
    }



    /**
     * The window runs from nine days before endDate up to endDate, ten days inclusive, so an end
     * on the 10th of a month starts on the 1st. Table A is asked first, through the chosen source.
     */
    private ExchangeDto getTenDaysExchanges(String exchangeSymbol, LocalDate endDate, ExchangeRateSource exchangeRateSource) {
        Map<String, String> urlVariables = new HashMap<>();
        urlVariables.put("exchangeSymbol", exchangeSymbol);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        urlVariables.put("startDate", endDate.minusDays(9).format(formatter));
        urlVariables.put("endDate", endDate.format(formatter));
        urlVariables.put("table", "A");
        ExchangeDto result;
        switch (exchangeRateSource) {
            case NBP:
                result = getPeriodNbpExchanges(urlVariables);
                break;
            default:
                result = getECBExchanges(urlVariables);
                break;
        }

        // When the first request yields null, the same variables are sent to the NBP endpoint with
        // table B.
        if (result == null) {
            urlVariables.put("table", "B");
            result = getPeriodNbpExchanges(urlVariables);
        }
        return result;
    }

    private ExchangeDto getPeriodNbpExchanges(Map<String, String> urlVariables) {
        // The base address comes from the nbp.api.url system property when set. RestTemplate fills
        // the braced placeholders from urlVariables, and the JSON body is mapped to ExchangeDto.
        String url = System.getProperty("nbp.api.url", "http://api.nbp.pl") + "/api/exchangerates/rates/{table}/{exchangeSymbol}/{startDate}/{endDate}?format=json";
        ExchangeDto result;
        try {
            result = restTemplate.getForObject(url, ExchangeDto.class, urlVariables);
        } catch (RestClientException e) {
            log.warn("Not received NBP exchanges for table : {}, symbol: {}, from: {},  to: {}, due to : {}", urlVariables.get("table"), urlVariables.get("exchangeSymbol"), urlVariables.get("startDate"), urlVariables.get("endDate"), e.getLocalizedMessage());
            result = null;
        }
        return result;
    }

    /**
     * Asks for the body as XML text and parses it with ExchangeDto.parseECBXml. An empty body, a
     * client error and any other exception, such as a parse failure, all give null. Only the last
     * of these is logged as an error with its stack trace.
     */
    private ExchangeDto getECBExchanges(Map<String, String> urlVariables) {
        try {
            String exchangeSymbol = urlVariables.get("exchangeSymbol");
            String url = buildEcbExchangeUrl(urlVariables);
            HttpHeaders headers = new HttpHeaders();
            headers.setAccept(Arrays.asList(MediaType.APPLICATION_XML));
            HttpEntity<String> entity = new HttpEntity<>(headers);
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);
            String xmlContent = response.getBody();

            if (xmlContent == null || xmlContent.isEmpty()) {
                log.warn("Not received ECB exchanges for symbol: {}, from: {}, to: {}, empty response",
                        exchangeSymbol, urlVariables.get("startDate"), urlVariables.get("endDate"));
                return null;
            }
            return ExchangeDto.parseECBXml(xmlContent, exchangeSymbol);
        } catch (RestClientException e) {
            log.warn("Not received ECB exchanges for symbol: {}, from: {}, to: {}, due to: {}",
                    urlVariables.get("exchangeSymbol"), urlVariables.get("startDate"),
                    urlVariables.get("endDate"), e.getLocalizedMessage());
            return null;
        } catch (Exception e) {
            log.error("Error parsing ECB XML for symbol: {}, from: {}, to: {}",
                    urlVariables.get("exchangeSymbol"), urlVariables.get("startDate"),
                    urlVariables.get("endDate"), e);
            return null;
        }
    }

    /**
     * The series key is D.<symbol>.EUR.SP00.A, so USD gives D.USD.EUR.SP00.A. The address is put
     * together with String.format rather than template expansion, so each value is URL-encoded
     * here.
     */
    private String buildEcbExchangeUrl(Map<String, String> urlVariables) {
        String baseUrl = System.getProperty("ecb.api.url", "https://data-api.ecb.europa.eu") + "/service/data/EXR/D.";
        String exchangeSymbol = urlVariables.get("exchangeSymbol");
        String startDate = urlVariables.get("startDate");
        String endDate = urlVariables.get("endDate");
        String encodedSymbol = URLEncoder.encode(exchangeSymbol, StandardCharsets.UTF_8);
        String encodedStartDate = URLEncoder.encode(startDate, StandardCharsets.UTF_8);
        String encodedEndDate = URLEncoder.encode(endDate, StandardCharsets.UTF_8);
        return String.format("%s%s.EUR.SP00.A?startPeriod=%s&endPeriod=%s&format=sdmx-xml",
                baseUrl, encodedSymbol, encodedStartDate, encodedEndDate);
    }

    /**
     * Steps back from the requested date one day at a time, at most nine days. For each day it
     * scans the rates from last to first and returns the first whose effectiveDate matches. For a
     * Sunday with rates for Thursday and Friday, Sunday and Saturday find nothing, so Friday's
     * rate is returned. No match gives null, and an effectiveDate not in yyyy-MM-dd form throws.
     */
    private RateDto selectLastExchange(ExchangeDto exchanges, LocalDate date) {
        if (exchanges == null) {
            return null;
        }
        final List<RateDto> rates = exchanges.getRates();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        for (int i = 0; i <= 9; i++) {
            LocalDate dateToCheck = date.minusDays(i);
            ListIterator<RateDto> it = rates.listIterator(rates.size());
            while (it.hasPrevious()) {
                RateDto rate = it.previous();
                LocalDate rateDate = LocalDate.parse(rate.getEffectiveDate(), formatter);
                if (dateToCheck.equals(rateDate)) {
                    return rate;
                }
            }
        }
        return null;
    }
}
