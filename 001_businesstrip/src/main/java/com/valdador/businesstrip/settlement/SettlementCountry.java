package com.valdador.businesstrip.settlement;

/**
 * Enum identyfikujący kraj dla którego wykonywane jest rozliczenie delegacji
 */
public enum SettlementCountry {
    /**
     * Every constant needs a domestic and a foreign case in SettlementServiceFactory, or selection
     * throws DMException.
     */
    POLAND,
    CROATIA
}
