/*
 * Lombok @Data row of the route table, with departure, arrival, border-crossing, transport and
 * distance fields held as strings, and a natural ordering by lp.
 */
package com.valdador.businesstrip.dto;

import lombok.Data;

/**
 * One row of the route table; rows are ordered by lp.
 */
@Data
public class RouteDto implements Comparable<RouteDto> {
    private Integer lp;
    private String wyjazd_kraj;
    private String wyjazd_miejscowosc;
    private String wyjazd_data;
    private String wyjazd_godzina;
    private String przyjazd_kraj;
    private String przyjazd_miejscowosc;
    private String przyjazd_data;
    private String przyjazd_godzina;
    private String srodek_transportu;
    /**
     * km is kept as a string, so a non-numeric value such as "dużo" gets through deserialization
     * and is rejected only later, during settlement.
     */
    private String km;
    private String data_przekroczenia_granicy;
    private String godzina_przekroczenia_granicy;

    @Override
    public int compareTo(RouteDto other) {
        // A null lp counts as 0. For example, rows with lp null, 2 and 1 sort as null, 1, 2.
        return Integer.compare(lp == null ? 0 : lp, other.lp == null ? 0 : other.lp);
    }
}
