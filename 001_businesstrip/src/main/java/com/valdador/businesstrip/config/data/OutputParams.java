/*
 * Groups four string-to-string parameter maps, one each for the spendings, summary, costs and
 * routes tables. Each map starts empty, so a getter returns null only after a setter was given
 * null. Getters hand out the stored map itself and setters keep the passed reference, so callers'
 * edits change this object directly.
 */
package com.valdador.businesstrip.config.data;

import java.util.HashMap;
import java.util.Map;

public class OutputParams {

	private Map<String, String> spendingsTableParams = new HashMap<String, String>();
	private Map<String, String> summaryTableParams = new HashMap<String, String>();
	private Map<String, String> costsTableParams = new HashMap<String, String>();
	private Map<String, String> routesTableParams = new HashMap<String, String>();
	
	public Map<String, String> getSpendingsTableParams() {
		return spendingsTableParams;
	}

	public void setSpendingsTableParams(Map<String, String> spendingsTableParams) {
		this.spendingsTableParams = spendingsTableParams;
	}

	public Map<String, String> getSummaryTableParams() {
		return summaryTableParams;
	}

	public void setSummaryTableParams(Map<String, String> summaryTableParams) {
		this.summaryTableParams = summaryTableParams;
	}

	public Map<String, String> getCostsTableParams() {
		return costsTableParams;
	}

	public void setCostsTableParams(Map<String, String> costsTableParams) {
		this.costsTableParams = costsTableParams;
	}

	public Map<String, String> getRoutesTableParams() {
		return routesTableParams;
	}

	public void setRoutesTableParams(Map<String, String> routesTableParams) {
		this.routesTableParams = routesTableParams;
	}

	
}
