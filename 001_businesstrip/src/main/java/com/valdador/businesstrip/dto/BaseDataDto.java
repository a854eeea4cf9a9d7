/*
 * Lombok @Data carrier for a business trip's base fields, which keep their snake_case names.
 */
package com.valdador.businesstrip.dto;

import java.util.Date;

import lombok.Data;

@Data
public class BaseDataDto {

    private String nr_delegacji;
    private String imie_nazwisko;
    private String cel_delegacji;
    /**
     * Date is mutable, and the Lombok accessors return the stored instance itself.
     */
    private Date data_odjazdu;
    private Date data_powrotu;
    private String kraje_docelowe;
    private String miasto_docelowe;
    /**
     * Boxed Boolean, so it may be null as well as true or false.
     */
    private Boolean czy_przekroczono_dystans_dla_diety;
    private Date data_wydania_zaliczki;
    private String podstawowy_srodek_transportu;
    private Date data_kursu;
}
