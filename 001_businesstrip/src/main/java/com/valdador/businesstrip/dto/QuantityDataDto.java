package com.valdador.businesstrip.dto;

import lombok.Data;

/**
 * One row of the quantities table: the meals and lump sums of one country.
 */
@Data
public class QuantityDataDto {
    private String kraj;
    private Integer niezapewnione_doby_komunikacji_miejskiej;
    private Integer niezapewnione_noclegi;
    private Integer zapewnione_sniadania;
    private Integer zapewnione_obiady;
    private Integer zapewnione_kolacje;
    private String calodobowe_wyzywienie;
    private String niezapewnione_przejazdy_do_z_dworca;
}
