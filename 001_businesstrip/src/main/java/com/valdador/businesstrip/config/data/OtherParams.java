/*
 * Carries the settlement country and six view flags (spending table, date-sync warning, settlement
 * window, read-only, history view, centered grid values) as nullable values. Lombok @Data supplies
 * the getters, equals, hashCode and toString; the setters are written out and only assign. Because
 * the flags are boxed Boolean, null is a third state, and callers must check it before unboxing.
 */
package com.valdador.businesstrip.config.data;

import com.valdador.businesstrip.settlement.SettlementCountry;

import lombok.Data;

@Data
public class OtherParams {
	private SettlementCountry settlementCountry;
	private Boolean isSpendingTableVisible;
	private Boolean isWarningIfDatesNotSynchronized;
	private Boolean isSettlementWindowVisible;
	private Boolean isReadOnlyMode;
	private Boolean itsHistoryView;
	private Boolean isGridValuesCentered;

	public void setSettlementCountry(final SettlementCountry settlementCountry) {
		this.settlementCountry = settlementCountry;
	}

	public void setIsSpendingTableVisible(final Boolean isSpendingTableVisible) {
		this.isSpendingTableVisible = isSpendingTableVisible;
	}

	public void setIsWarningIfDatesNotSynchronized(final Boolean isWarningIfDatesNotSynchronized) {
		this.isWarningIfDatesNotSynchronized = isWarningIfDatesNotSynchronized;
	}

	public void setIsSettlementWindowVisible(final Boolean isSettlementWindowVisible) {
		this.isSettlementWindowVisible = isSettlementWindowVisible;
	}

	public void setIsReadOnlyMode(final Boolean isReadOnlyMode) {
		this.isReadOnlyMode = isReadOnlyMode;
	}

	public void setItsHistoryView(final Boolean itsHistoryView) {
		this.itsHistoryView = itsHistoryView;
	}

	public void setIsGridValuesCentered(final Boolean isGridValuesCentered) {
		this.isGridValuesCentered = isGridValuesCentered;
	}
}
