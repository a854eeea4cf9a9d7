/*
 * Lombok @Data bean that carries one trip's settlement form, from base, transport and
 * settlement-country data to the route, quantity and spending tables, advance amounts and process
 * variables.
 */
package com.valdador.businesstrip.dto;

import com.valdador.businesstrip.settlement.SettlementCountry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.Data;

/**
 * Body of businessTrip/settle: the form's data of one trip.
 */
@Data
public class BusinessTripDto {
    private String type;
    private String processId;
    private String activityId;
    private BaseDataDto baseData;
    private SettlementCountry settlementCountry;
    private TransportDataDto transportData;
    private String comments;
    /**
     * The TreeSet orders rows through RouteDto.compareTo, which compares lp. Rows whose lp is
     * equal, or null and 0, compare as equal, so the set keeps only the first of them.
     */
    private SortedSet<RouteDto> routeData = new TreeSet<>();
    private Set<QuantityDataDto> quantitiesData = new HashSet<>();
    private List<SpendingDto> spendingsData = new ArrayList<>();
    private String calculate;
    private Double[][] advanceAmounts;
    private String[][] advanceCurrencies;
    private Map<String, Object> activityVariableParams = new HashMap<>();
}
