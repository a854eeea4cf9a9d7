package com.valdador.businesstrip.dto;

import lombok.Data;

/**
 * One row of the spendings table; wydatek_id is the stored spending's id, null for a new row.
 */
@Data
public class SpendingDto {
    private Long wydatek_id;
    private String nazwa_wydatku;
    private String rodzaj_wydatku;
    private String paymentMethod;
    private String documentType;
    private Double koszt;
    private String waluta;
    private String data;
    private Boolean rateFromDayBefore;
}
