/*
 * Holds a vehicle's transport details as mutable fields; Lombok @Data generates getters, setters,
 * equals, hashCode and toString.
 */
package com.valdador.businesstrip.dto;

import lombok.Data;

@Data
public class TransportDataDto {
    private String koszty_paliwa;
    private String sr_lokomocji;
    private String marka_pojazdu;
    private String nr_rejestracyjny;
    private String adres_uzytkownika_pojazdu;
    private Double pojemnosc_silnika;
}
