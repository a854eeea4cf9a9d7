/*
 * Bean of display and mode flags plus a settlement country, with Lombok-generated accessors.
 */
package com.valdador.businesstrip.dto;

import lombok.Data;

@Data
public class OtherParamsDto {
    private String settlementCountry;
    /**
     * Boxed Boolean flags start as null, not false.
     */
    private Boolean isSpendingTableVisible;
    private Boolean isWarningIfDatesNotSynchronized;
    private Boolean isSettlementWindowVisible;
    private Boolean isReadOnlyMode;
    private Boolean itsHistoryView;
    private Boolean isGridValuesCentered;

}
