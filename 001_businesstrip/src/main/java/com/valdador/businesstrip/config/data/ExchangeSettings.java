/*
 * Holds exchange-rate settings as a mutable bean. Each field is a string or string array that
 * starts null, is set through its setter and is read back unchanged through its getter, with no
 * validation, conversion or defaults. No field depends on another here, so the setters may be
 * called in any order.
 */
package com.valdador.businesstrip.config.data;

public class ExchangeSettings {

	/**
	 * Every value, including the date type and the rate source, is kept as free text and is not
	 * checked against any allowed set here.
	 */
	private String stageWithContinuouslyRefreshedExchange;
	private String idReadFieldName;
	private String refreshingTodayOrFromField;
	private String exchangeRateDateType;
	private String exchangeRateSource;
	private String exchangeRateDataSourceId;
	/**
	 * Both arrays are stored and returned by reference, so later changes to an array a caller
	 * passed in or got back show through this object.
	 */
	private String[] datasourceInputParametersId;
	private String[] datasourceInputParametersValue;

	public String getStageWithContinuouslyRefreshedExchange() {
		return this.stageWithContinuouslyRefreshedExchange;
	}

	public String getIdReadFieldName() {
		return this.idReadFieldName;
	}

	public String getRefreshingTodayOrFromField() {
		return this.refreshingTodayOrFromField;
	}

	public String getExchangeRateDateType() {
		return this.exchangeRateDateType;
	}

	public String getExchangeRateSource() {
		return this.exchangeRateSource;
	}

	public String getExchangeRateDataSourceId() {
		return this.exchangeRateDataSourceId;
	}

	public String[] getDatasourceInputParametersId() {
		return this.datasourceInputParametersId;
	}

	public String[] getDatasourceInputParametersValue() {
		return this.datasourceInputParametersValue;
	}

	public void setStageWithContinuouslyRefreshedExchange(
			final String stageWithContinuouslyRefreshedExchange) {
		this.stageWithContinuouslyRefreshedExchange = stageWithContinuouslyRefreshedExchange;
	}

	public void setIdReadFieldName(final String idReadFieldName) {
		this.idReadFieldName = idReadFieldName;
	}

	public void setRefreshingTodayOrFromField(
			final String refreshingTodayOrFromField) {
		this.refreshingTodayOrFromField = refreshingTodayOrFromField;
	}

	public void setExchangeRateDateType(final String exchangeRateDateType) {
		this.exchangeRateDateType = exchangeRateDateType;
	}

	public void setExchangeRateSource(final String exchangeRateSource) {
		this.exchangeRateSource = exchangeRateSource;
	}

	public void setExchangeRateDataSourceId(
			final String exchangeRateDataSourceId) {
		this.exchangeRateDataSourceId = exchangeRateDataSourceId;
	}

	public void setDatasourceInputParametersId(
			final String[] datasourceInputParametersId) {
		this.datasourceInputParametersId = datasourceInputParametersId;
	}

	/**
	 * Null or empty arrays are stored as given, and no length is compared with the id array.
	 */
	public void setDatasourceInputParametersValue(
			final String[] datasourceInputParametersValue) {
		this.datasourceInputParametersValue = datasourceInputParametersValue;
	}

}
