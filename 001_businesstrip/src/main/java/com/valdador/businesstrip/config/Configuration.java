/*
 * Holds the loaded JsonConf objects and a cache of ActionConf per delegation number in static
 * fields, and works out which JsonConf applies to a country or a delegation on a given date.
 * ConfigurationServiceImpl fills both through setAllJsonConfigs and setActionConf. Lookups made
 * before setAllJsonConfigs has run meet a null list. Delegation lookups go through the settlement
 * country in the delegation's ActionConf, and a blank string date falls back to today.
 */
package com.valdador.businesstrip.config;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdador.businesstrip.config.data.ActionConf;
import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.settlement.SettlementCountry;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

@Slf4j
public class Configuration {

    public final static int kilometrowka_idx_name = 0;
    public final static int kilometrowka_idx_stawka = 1;

    public final static int srodek_transportu_idx_name = 0;

    public final static int kraje_idx_name = 0;

    /**
     * Sorted newest effective date first, so the first match found by a forward scan is the latest
     * config already in force.
     */
    private static List<JsonConf> allJsonConfigsSortedByEffectiveDate;

    /**
     * Entries drop out 24 hours after being put. After that, getActionConf throws for that number
     * until setActionConf stores it again.
     */
    private static final Cache<String, ActionConf> actionConfCache = CacheBuilder.newBuilder()
            .expireAfterWrite(24, TimeUnit.HOURS)
            .build();

    /**
     * Joda's LocalDate constructor takes today from the JVM's default time zone.
     */
    public static JsonConf getActualJsonConfig(SettlementCountry settlementCountry) {
        return getJsonConfigForDate(settlementCountry, new LocalDate());
    }

    public static JsonConf getActualJsonConfig(String delegationNr) {
        return getJsonConfigForDate(delegationNr, new LocalDate());
    }

    /**
     * A non-blank date must be in a form that Joda's LocalDate.parse accepts, or parse throws
     * IllegalArgumentException.
     */
    public static JsonConf getJsonConfigForDate(String delegationNr, String date) {
        if (StringUtils.isBlank(date)) {
            return getActualJsonConfig(delegationNr);
        } else {
            return getJsonConfigForDate(delegationNr, LocalDate.parse(date));
        }
    }

    /**
     * A blank number has no ActionConf, so it gets the config of no country: the newest one.
     */
    public static JsonConf getJsonConfigForDate(String delegationNr, LocalDate date) {
        // Throws NoActionConfigurationForDelegationException for a non-blank number that is not
        // cached, or no longer cached.
        ActionConf actionConf = getActionConf(delegationNr);
        SettlementCountry settlementCountry = actionConf == null ? null : actionConf.getOtherParams().getSettlementCountry();
        return getJsonConfigForDate(settlementCountry, date);
    }

    public static JsonConf getJsonConfigForDate(SettlementCountry settlementCountry, String date) {
        if (StringUtils.isBlank(date)) {
            return getActualJsonConfig(settlementCountry);
        } else {
            return getJsonConfigForDate(settlementCountry, LocalDate.parse(date));
        }
    }

    /**
     * Example: one country has configs effective at t1 < t2 < t3, and the lookup date lies between
     * t2 and t3. The scan skips t3 because it is after the date, and returns t2. A date before t1
     * finds nothing, so POLAND or null gets the newest config overall (t3), and any other country
     * gets NoConfigurationForCountryException. An empty list makes the fallback throw
     * IndexOutOfBoundsException.
     */
    public static JsonConf getJsonConfigForDate(SettlementCountry settlementCountry, LocalDate date) {
        for (JsonConf config : allJsonConfigsSortedByEffectiveDate) {
            if (!config.getEffectiveDate().isAfter(date) && configIsForSettlementCountry(settlementCountry, config)) {
                return config;
            }
        }
        if (settlementCountry == null || settlementCountry == SettlementCountry.POLAND) {
            // no matching config: fall back to the newest one
            return allJsonConfigsSortedByEffectiveDate.get(0);
        }
        throw new NoConfigurationForCountryException(settlementCountry);
    }

    /**
     * A config without a country counts as Poland's. A null country never matches, so it always
     * reaches the newest-config fallback, whatever the date.
     */
    private static boolean configIsForSettlementCountry(SettlementCountry settlementCountry, JsonConf config) {
        return (config.getSettlementCountry() == null && settlementCountry == SettlementCountry.POLAND)
                || (settlementCountry != null && settlementCountry.equals(config.getSettlementCountry()));
    }

    /**
     * The comparator throws on a null effective date, which is why loadConfiguration fills in
     * missing dates first. The sort is stable, so configs with equal dates keep their input order
     * and the earlier one wins in lookups. The field is replaced by a new list rather than
     * modified.
     */
    public static void setAllJsonConfigs(List<JsonConf> configs) {
        allJsonConfigsSortedByEffectiveDate = configs.stream()
                .sorted(Comparator.comparing(JsonConf::getEffectiveDate).reversed())
                .collect(Collectors.toList());
    }

    @Nullable
    public static ActionConf getActionConf(String delegationNr) {
        // A blank number returns null instead of throwing, so callers without a delegation fall
        // through to the newest config.
        if (StringUtils.isBlank(delegationNr)) {
            return null;
        }
        ActionConf actionConf = actionConfCache.getIfPresent(delegationNr);
        if (actionConf != null) {
            return actionConf;
        }
        throw new NoActionConfigurationForDelegationException(delegationNr);
    }

    /**
     * Entries are keyed by the input params id, so a second ActionConf with the same id replaces
     * the first and restarts its 24-hour expiry. Without an id nothing is stored, and later
     * lookups for that delegation throw.
     */
    public static void setActionConf(ActionConf actionConf) {
        String delegationNr = actionConf.getInputParams().getId();
        if (StringUtils.isBlank(delegationNr)) {
            log.warn("Nie można zapisać ActionConf - brak id w inputParams");
            return;
        }
        actionConfCache.put(delegationNr, actionConf);
    }

}
