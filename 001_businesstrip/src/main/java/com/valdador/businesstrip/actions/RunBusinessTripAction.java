/*
 * Declares a workflow action by filling an ActionDefinitionBuilder with its id, message keys,
 * icon, category and two destinations, then adding its parameters group by group: settings,
 * inputs, advances, activity variables, and output tables last. Every group helper ends in one of
 * five small builders that differ only in the message-key prefix, the parameter id, whether
 * optional() is called and whether a default is set. Settings use the prefix
 * "action.runDelegation.setting.", inputs "action.runDelegation.variable.", and table columns
 * "action.runDelegation.<table>.<column>". The class annotations tie a client action script to the
 * mobile form, history and form fragments and name a dynamic form script.
 */
package com.valdador.businesstrip.actions;

import com.valdador.businesstrip.event.category.EventCategory;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;
import com.valdador.pwfl.workflow.form.component.annotation.ComponentsFormScript;

@Actions
@ActionsScript(fragments = { ActionUIFragment.FORM_MOBILE,
		ActionUIFragment.HISTORY,
		ActionUIFragment.FORM }, value = "/actions/runBusinessTripAction.js")
@ComponentsFormScript("dynamic-form/business-trip-form.js")
public class RunBusinessTripAction {

	// Builds the whole definition in one pass; the parameter groups are added in the fixed order
	// of the calls below, after the action's own attributes.
	@Define
	public void action(ActionDefinitionBuilder action) {
		action.id("runBusinessTripAction")
				.name("action.runDelegation.name")
				.description("action.runDelegation.desc")
				.icon(SilkIconPack.APPLICATION_FORM)
				.category(EventCategory.BUSINESS_TRIP)
				.destination(ActionDestination.button(false),
						ActionDestination.dtButton());
		// Settings go first, then caller inputs, then advances and activity variables as extra
		// inputs, and output table columns last.
		addSettingParams(action);
		addInputParams(action);
		addAdvancesParams(action);
		addAdditionalActivityVariablesParam(action);
		addOutputParams(action);
	}

	// Dotted ids group settings by feature, e.g. everything under
	// "exchangeForForeignBusinessTripsSettlement."; for "settlementCountry" the name key becomes
	// "action.runDelegation.setting.settlementCountry" and the description key the same with
	// "Desc" appended.
	private void addSettingParams(ActionDefinitionBuilder action) {
		addSettingOptionalParam(action, "settlementCountry", Types.STRING, "POLAND");
		addSettingParam(action, "shouldVariablesBeSave", Types.BOOLEAN, true);
		addSettingOptionalParam(action, "isReadOnlyMode", Types.BOOLEAN, false);
		addSettingParam(action, "isSpendingTableVisible", Types.BOOLEAN, true);
		addSettingParam(action, "isWarningIfDatesNotSynchronized", Types.BOOLEAN, true);
		addSettingParam(action, "isSettlementWindowVisible", Types.BOOLEAN, true);
		addSettingParam(action, "itsHistoryView", Types.BOOLEAN, false);
		addSettingParam(action, "isGridValuesCentered", Types.BOOLEAN, false);
		// String-array settings here are optional and default to null rather than an empty array.
		addSettingOptionalParam(action, "spendingNames", Types.STRING_ARRAY, null);
		addSettingOptionalParam(action, "spendingTypes", Types.STRING_ARRAY, null);
		addSettingOptionalParam(action, "paymentMethods", Types.STRING_ARRAY, null);
		addSettingOptionalParam(action, "documentTypes", Types.STRING_ARRAY, null);
		// All exchange-rate settings are optional; most default to an empty string, while the
		// refresh flag defaults to Boolean.FALSE and the rate source to "NBP".
		addSettingOptionalParam(action, "exchangeForForeignBusinessTripsSettlement.stageWithContinuouslyRefreshedExchange", Types.STRING, "");
		addSettingOptionalParam(action, "exchangeForForeignBusinessTripsSettlement.refreshExchangeRates", Types.BOOLEAN, Boolean.FALSE);
		addSettingOptionalParam(action, "exchangeForForeignBusinessTripsSettlement.refreshingTodayOrFromField", Types.STRING, "");
		addSettingOptionalParam(action, "exchangeForForeignBusinessTripsSettlement.exchangeRateDateType", Types.STRING,"");
		addSettingOptionalParam(action, "exchangeForForeignBusinessTripsSettlement.idReadFieldName", Types.STRING, "");
		addSettingOptionalParam(action, "exchangeForForeignBusinessTripsSettlement.exchangeRateSource", Types.STRING, "NBP");
		addSettingOptionalParam(action, "exchangeForForeignBusinessTripsSettlement.exchangeRateDataSourceId", Types.STRING, "");
		addSettingOptionalParam(action, "exchangeForForeignBusinessTripsSettlement.datasourceInputParametersId", Types.STRING_ARRAY, null);
		addSettingOptionalParam(action, "exchangeForForeignBusinessTripsSettlement.datasourceInputParametersValue", Types.STRING_ARRAY, null);
		// Each PDF feature has a required run flag defaulting to false, while its document class
		// and template name are optional with empty-string defaults.
		addSettingParam(action, "generatingSettlementSummaryPdf.run", Types.BOOLEAN, false);
		addSettingOptionalParam(action, "generatingSettlementSummaryPdf.documentClass", Types.STRING, "");
		addSettingOptionalParam(action, "generatingSettlementSummaryPdf.templateName", Types.STRING, "");
		addSettingParam(action, "generatingCarCardPdf.run", Types.BOOLEAN, false);
		addSettingOptionalParam(action, "generatingCarCardPdf.documentClass", Types.STRING, "");
		addSettingOptionalParam(action, "generatingCarCardPdf.templateName", Types.STRING, "");
		addSettingOptionalParam(action, "fieldsToHide", Types.STRING_ARRAY, null);
	}

	// Required setting: has a default value but, unlike addSettingOptionalParam, never calls
	// optional().
	private void addSettingParam(ActionDefinitionBuilder action, String paramName,
			Type<?> type, Object defaultValue) {
		action.parameter()
				.id(paramName)
				.name("action.runDelegation.setting." + paramName)
				.description(
						"action.runDelegation.setting." + paramName + "Desc")
				.type(type).defaultValue(defaultValue).create();
	}

	// Same keys and default as addSettingParam, plus optional(); the two must stay in step if the
	// key scheme changes.
	private void addSettingOptionalParam(ActionDefinitionBuilder action, String paramName,
			Type<?> type, Object defaultValue) {
		action.parameter()
				.id(paramName)
				.name("action.runDelegation.setting." + paramName)
				.description(
						"action.runDelegation.setting." + paramName + "Desc")
				.type(type).defaultValue(defaultValue).optional().create();
	}

	// "id" is the only obligatory input; every other input is optional with a null default.
	private void addInputParams(ActionDefinitionBuilder action) {
		addObligatoryInputParam(action, "id", Types.STRING);
		addOptionalInputParam(action, "type", Types.STRING);
		addOptionalInputParam(action, "personName", Types.STRING);
		addOptionalInputParam(action, "goal", Types.STRING);
		addOptionalInputParam(action, "startDate", Types.DATE);
		addOptionalInputParam(action, "finishDate", Types.DATE);
		addOptionalInputParam(action, "city", Types.STRING);
		addOptionalInputParam(action, "country", Types.STRING);
		addOptionalInputParam(action, "transportType", Types.STRING);
		addOptionalInputParam(action, "advanceDate", Types.DATE);
        addOptionalInputParam(action, "transport", Types.STRING);
        addOptionalInputParam(action, "vehicleBrand", Types.STRING);
        addOptionalInputParam(action, "registrationNumber", Types.STRING);
        addOptionalInputParam(action, "vehicleUserAddress", Types.STRING);
		addOptionalInputParam(action, "engineCapacity", Types.INTEGER);
	}

	// Obligatory input: neither optional() nor a default value is set, unlike the optional variant
	// below.
	private void addObligatoryInputParam(ActionDefinitionBuilder action, String paramName,
			Type<?> type) {
		action.parameter()
				.id(paramName)
				.name("action.runDelegation.variable." + paramName)
				.description(
						"action.runDelegation.variable." + paramName + "Desc")
				.type(type).create();
	}

	// Optional input whose default is set to null explicitly; also used for the advance and
	// activity-variable parameters.
	private void addOptionalInputParam(ActionDefinitionBuilder action, String paramName,
			Type<?> type) {
		action.parameter()
				.id(paramName)
				.name("action.runDelegation.variable." + paramName)
				.description(
						"action.runDelegation.variable." + paramName + "Desc")
				.type(type).optional().defaultValue(null).create();
	}

	// Each table is flattened into one parameter per column rather than one per table; all four
	// tables start with "nr_delegacji". Column counts are 11 for spendingsTable, 25 for
	// summaryTable, 6 for costsTable and 13 for routesTable.
	private void addOutputParams(ActionDefinitionBuilder action) {
		String[] spendingsTableParamItems = { "nr_delegacji", "wydatek_id",
				"nazwa_wydatku", "koszt", "waluta", "data", "rodzaj_wydatku",
				"paymentMethod", "documentType", "kurs_waluty",
				"wspolczynnik_waluty" };
		addTable(action, "spendingsTable", spendingsTableParamItems);

		String[] summaryTableParamItems = { "nr_delegacji", "wyjazd_data",
				"wyjazd_godzina", "przyjazd_data", "przyjazd_godzina",
				"wyjazd_miejscowosc", "przyjazd_miejscowosc", "kraj_delegacji",
				"nr_rejestracyjny", "srodek_transportu", "cel_delegacji",
				"suma_dni_w_delegacji", "suma_ilosci_godzin_w_delegacji",
				"suma_ilosci_niezapewnionych_dob_komunikacji_miejskiej",
				"suma_ilosci_niezapewnionych_noclegow",
				"suma_ilosci_niezapewnionych_sniadan",
				"suma_ilosci_niezapewnionych_obiadow",
				"suma_ilosci_niezapewnionych_kolacji",
				"suma_ilosci_zapewnionych_dob_calodobowe_wyzywienie",
				"suma_ilosci_niezapewnionych_dob_calodobowe_wyzywienie",
				"suma_ilosci_niezapewnionych_przejazdow_do_z_dworca",
				"suma_ilosci_diet_kraj", "suma_ilosci_diet_zagranica",
				"suma_wydatkow", "miasto_docelowe" };
		addTable(action, "summaryTable", summaryTableParamItems);

		String[] costsTableParamItems = { "nr_delegacji", "opis_linii", "kwota_w_walucie", "waluta",
				"kurs_waluty", "wspolczynnik_waluty" };
		addTable(action, "costsTable", costsTableParamItems);

        String[] routesTableParamItems = { "nr_delegacji", "departure_country", "departure_city", "departure_date",
                "departure_time", "arrival_country", "arrival_city", "arrival_date",
                "arrival_time", "means_of_transport", "distance_traveled", "date_crossing_border",
                "time_crossing_border" };
        addTable(action, "routesTable", routesTableParamItems);
	}

	// Adds one column parameter per array element in array order; an empty array adds nothing for
	// that table.
	private void addTable(ActionDefinitionBuilder action, String tableName, String[] tableItems) {
		for (String item : tableItems) {
			addTableItem(action, tableName, item);
		}
	}

	// Id is "<table>.<column>", e.g. "spendingsTable.koszt", with name key
	// "action.runDelegation.spendingsTable.koszt" and description key
	// "action.runDelegation.spendingsTable.kosztDesc"; every column is optional and typed
	// Types.VARIABLE.
	private void addTableItem(ActionDefinitionBuilder action, String tableName, String paramName) {
		action.parameter()
				.id(tableName + "." + paramName)
				.name("action.runDelegation." + tableName + "." + paramName)
				.description(
						"action.runDelegation." + tableName + "." + paramName
								+ "Desc").type(Types.VARIABLE).optional()
				.create();
	}

	// Advances reuse the optional-input helper, so their keys take the
	// "action.runDelegation.variable." prefix, but are typed Types.VARIABLE instead of a value
	// type.
	private void addAdvancesParams(ActionDefinitionBuilder action) {
		addOptionalInputParam(action, "advanceAmounts", Types.VARIABLE);
		addOptionalInputParam(action, "advanceCurrencies", Types.VARIABLE);
	}

	private void addAdditionalActivityVariablesParam(ActionDefinitionBuilder action) {
		// A single optional input of type Types.VARIABLE_ARRAY, unlike the single-variable advance
		// parameters.
		addOptionalInputParam(action, "activityVariableParams", Types.VARIABLE_ARRAY);
	}
}
