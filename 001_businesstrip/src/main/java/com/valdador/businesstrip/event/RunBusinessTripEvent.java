/*
 * Declares a business trip event action by filling an EventActionDefinitionBuilder: the @Define
 * method first sets the action's id, message keys, icon and category, then adds setting
 * parameters, input parameters and the columns of four tables. Every parameter is added through
 * one of the private helpers, which differ only in the message-key prefix, whether optional() is
 * called and which default value is passed. addTable expands a list of column names into one
 * parameter per column by calling addTableItem for each. Nothing is stored in fields; all state
 * lives in the builder passed in.
 */
package com.valdador.businesstrip.event;

import static com.valdador.businesstrip.settlement.SettlementCountry.POLAND;
import static com.valdador.pwfl.core.type.Types.BOOLEAN;
import static com.valdador.pwfl.core.type.Types.DATE;
import static com.valdador.pwfl.core.type.Types.INTEGER;
import static com.valdador.pwfl.core.type.Types.STRING;
import static com.valdador.pwfl.core.type.Types.STRING_ARRAY;
import static com.valdador.pwfl.core.type.Types.VARIABLE;
import static com.valdador.pwfl.core.type.Types.VARIABLE_ARRAY;
import static java.lang.Boolean.FALSE;

import com.valdador.businesstrip.event.category.EventCategory;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;
import com.valdador.pwfl.workflow.form.component.annotation.ComponentsFormScript;
import com.valdador.pwfl.workflow.form.eventaction.EventActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.eventaction.annotation.EventActions;

/**
 * The class annotations bind one actions script to the FORM_MOBILE, HISTORY and FORM fragments and
 * a separate script to the dynamic form.
 */
@EventActions
@ActionsScript(fragments = {
        ActionUIFragment.FORM_MOBILE, ActionUIFragment.HISTORY, ActionUIFragment.FORM
}, value = "event/run-business-trip-event.js")
@ComponentsFormScript("dynamic-form/business-trip-form-event.js")
public class RunBusinessTripEvent {

    // Builds the whole definition on the given builder in one pass, and each helper call adds
    // exactly one parameter.
    @Define
    public void setVariables(EventActionDefinitionBuilder eventAction) {
        // The name and description here are message keys rather than display text; the category
        // places the action under EventCategory.BUSINESS_TRIP.
        eventAction
                .id("run-business-trip-event")
                .name("businesstrip.event.run-business-trip.name")
                .description("businesstrip.event.run-business-trip.desc")
                .icon(SilkIconPack.APPLICATION_SIDE_BOXES)
                .category(EventCategory.BUSINESS_TRIP);

        // setting
        addSettingOptionalParam(eventAction, "settlementCountry", STRING, POLAND.name());
        // addSettingParam settings skip optional(), yet each of them still gets a concrete
        // default, such as true for shouldVariablesBeSave and false for itsHistoryView.
        addSettingParam(eventAction, "shouldVariablesBeSave", BOOLEAN, true);
        addSettingOptionalParam(eventAction, "isReadOnlyMode", BOOLEAN, false);
        addSettingParam(eventAction, "isSpendingTableVisible", BOOLEAN, true);
        addSettingParam(eventAction, "isWarningIfDatesNotSynchronized", BOOLEAN, true);
        addSettingParam(eventAction, "isSettlementWindowVisible", BOOLEAN, true);
        addSettingParam(eventAction, "itsHistoryView", BOOLEAN, false);
        addSettingParam(eventAction, "isGridValuesCentered", BOOLEAN, false);
        // These array settings default to null, while every boolean setting in this method gets a
        // concrete true or false.
        addSettingOptionalParam(eventAction, "spendingNames", STRING_ARRAY, null);
        addSettingOptionalParam(eventAction, "spendingTypes", STRING_ARRAY, null);
        addSettingOptionalParam(eventAction, "paymentMethods", STRING_ARRAY, null);
        addSettingOptionalParam(eventAction, "documentTypes", STRING_ARRAY, null);

        // The dotted prefix stays in the id and in the key. For example, refreshExchangeRates
        // below gets the id "exchangeForForeignBusinessTripsSettlement.refreshExchangeRates" and
        // the name key
        // "action.runDelegation.setting.exchangeForForeignBusinessTripsSettlement.refreshExchangeRates".
        // Every setting in this group except exchangeRateSource defaults to an empty string, null
        // or FALSE.
        addSettingOptionalParam(eventAction, "exchangeForForeignBusinessTripsSettlement.stageWithContinuouslyRefreshedExchange", STRING, "");
        addSettingOptionalParam(eventAction, "exchangeForForeignBusinessTripsSettlement.refreshExchangeRates", BOOLEAN, FALSE);
        addSettingOptionalParam(eventAction, "exchangeForForeignBusinessTripsSettlement.refreshingTodayOrFromField", STRING, "");
        addSettingOptionalParam(eventAction, "exchangeForForeignBusinessTripsSettlement.exchangeRateDateType", STRING, "");
        addSettingOptionalParam(eventAction, "exchangeForForeignBusinessTripsSettlement.idReadFieldName", STRING, "");
        addSettingOptionalParam(eventAction, "exchangeForForeignBusinessTripsSettlement.exchangeRateSource", STRING, "NBP");
        addSettingOptionalParam(eventAction, "exchangeForForeignBusinessTripsSettlement.exchangeRateDataSourceId", STRING, "");
        addSettingOptionalParam(eventAction, "exchangeForForeignBusinessTripsSettlement.datasourceInputParametersId", STRING_ARRAY, null);
        addSettingOptionalParam(eventAction, "exchangeForForeignBusinessTripsSettlement.datasourceInputParametersValue", STRING_ARRAY, null);

        // Both PDF blocks, the settlement summary here and the car card below, follow one pattern:
        // a required run flag that defaults to false, plus optional documentClass and templateName
        // strings that default to empty.
        addSettingParam(eventAction, "generatingSettlementSummaryPdf.run", BOOLEAN, false);
        addSettingOptionalParam(eventAction, "generatingSettlementSummaryPdf.documentClass", STRING, "");
        addSettingOptionalParam(eventAction, "generatingSettlementSummaryPdf.templateName", STRING, "");

        addSettingParam(eventAction, "generatingCarCardPdf.run", BOOLEAN, false);
        addSettingOptionalParam(eventAction, "generatingCarCardPdf.documentClass", STRING, "");
        addSettingOptionalParam(eventAction, "generatingCarCardPdf.templateName", STRING, "");

        addSettingOptionalParam(eventAction, "fieldsToHide", STRING_ARRAY, null);

        // input
        addObligatoryInputParam(eventAction, "id", STRING);
        // Apart from the single obligatory id input above, every input is optional with an
        // explicit null default; the three date inputs are typed DATE.
        addOptionalInputParam(eventAction, "type", STRING);
        addOptionalInputParam(eventAction, "personName", STRING);
        addOptionalInputParam(eventAction, "goal", STRING);
        addOptionalInputParam(eventAction, "startDate", DATE);
        addOptionalInputParam(eventAction, "finishDate", DATE);
        addOptionalInputParam(eventAction, "city", STRING);
        addOptionalInputParam(eventAction, "country", STRING);
        addOptionalInputParam(eventAction, "transportType", STRING);
        addOptionalInputParam(eventAction, "advanceDate", DATE);

        addOptionalInputParam(eventAction, "transport", STRING);
        addOptionalInputParam(eventAction, "vehicleBrand", STRING);
        addOptionalInputParam(eventAction, "registrationNumber", STRING);
        addOptionalInputParam(eventAction, "vehicleUserAddress", STRING);
        // engineCapacity is the only INTEGER input; the other vehicle fields are all strings.
        addOptionalInputParam(eventAction, "engineCapacity", INTEGER);

        // The advance amounts and currencies are typed VARIABLE rather than STRING or a numeric
        // type, and activityVariableParams takes several values through VARIABLE_ARRAY.
        addOptionalInputParam(eventAction, "advanceAmounts", VARIABLE);
        addOptionalInputParam(eventAction, "advanceCurrencies", VARIABLE);
        addOptionalInputParam(eventAction, "activityVariableParams", VARIABLE_ARRAY);

        // Column names are used exactly as written, so these 11 names yield ids from
        // spendingsTable.nr_delegacji to spendingsTable.wspolczynnik_waluty.
        final var spendingsTableParamItems = new String[]{
                "nr_delegacji", "wydatek_id", "nazwa_wydatku", "koszt", "waluta", "data",
                "rodzaj_wydatku", "paymentMethod", "documentType", "kurs_waluty", "wspolczynnik_waluty"
        };
        addTable(eventAction, "spendingsTable", spendingsTableParamItems);

        // All four tables begin with nr_delegacji, and the table prefix keeps the ids apart;
        // summaryTable.nr_delegacji and costsTable.nr_delegacji are two separate parameters.
        final var summaryTableParamItems = new String[]{
                "nr_delegacji", "wyjazd_data", "wyjazd_godzina", "przyjazd_data", "przyjazd_godzina",
                "wyjazd_miejscowosc", "przyjazd_miejscowosc", "kraj_delegacji", "nr_rejestracyjny",
                "srodek_transportu", "cel_delegacji", "suma_dni_w_delegacji", "suma_ilosci_godzin_w_delegacji",
                "suma_ilosci_niezapewnionych_dob_komunikacji_miejskiej", "suma_ilosci_niezapewnionych_noclegow",
                "suma_ilosci_niezapewnionych_sniadan", "suma_ilosci_niezapewnionych_obiadow", "suma_ilosci_niezapewnionych_kolacji",
                "suma_ilosci_zapewnionych_dob_calodobowe_wyzywienie", "suma_ilosci_niezapewnionych_dob_calodobowe_wyzywienie",
                "suma_ilosci_niezapewnionych_przejazdow_do_z_dworca", "suma_ilosci_diet_kraj", "suma_ilosci_diet_zagranica",
                "suma_wydatkow", "miasto_docelowe"
        };
        addTable(eventAction, "summaryTable", summaryTableParamItems);

        // This table shares waluta, kurs_waluty and wspolczynnik_waluty with spendingsTable, and
        // the costsTable prefix gives them distinct ids.
        final var costsTableParamItems = new String[]{
                "nr_delegacji", "opis_linii", "kwota_w_walucie", "waluta", "kurs_waluty", "wspolczynnik_waluty"
        };
        addTable(eventAction, "costsTable", costsTableParamItems);

        // Dates and times are separate columns here, but like every table column they are typed
        // VARIABLE, not DATE.
        final var routesTableParamItems = new String[]{
                "nr_delegacji", "departure_country", "departure_city", "departure_date", "departure_time",
                "arrival_country", "arrival_city", "arrival_date", "arrival_time", "means_of_transport",
                "distance_traveled", "date_crossing_border", "time_crossing_border"
        };
        addTable(eventAction, "routesTable", routesTableParamItems);
    }

    // Registers a setting without calling optional(). The id is the raw name, the name key
    // prepends "action.runDelegation.setting." and the description key appends "Desc". For
    // example, "isSpendingTableVisible" gets the keys
    // "action.runDelegation.setting.isSpendingTableVisible" and
    // "action.runDelegation.setting.isSpendingTableVisibleDesc".
    private void addSettingParam(EventActionDefinitionBuilder eventAction, String paramName, Type<?> type, Object defaultValue) {
        eventAction.parameter().id(paramName).name("action.runDelegation.setting." + paramName)
                .description("action.runDelegation.setting." + paramName + "Desc")
                .type(type).defaultValue(defaultValue).create();
    }

    // Builds the same keys and default as addSettingParam; the only difference is the optional()
    // call before create().
    private void addSettingOptionalParam(EventActionDefinitionBuilder eventAction, String paramName, Type<?> type, Object defaultValue) {
        eventAction.parameter().id(paramName).name("action.runDelegation.setting." + paramName)
                .description("action.runDelegation.setting." + paramName + "Desc")
                .type(type).defaultValue(defaultValue).optional().create();
    }

    // Called only for "id": it sets no default value and skips optional(), leaving it as the one
    // input not marked optional.
    private void addObligatoryInputParam(EventActionDefinitionBuilder eventAction, String paramName, Type<?> type) {
        eventAction.parameter().id(paramName).name("action.runDelegation.variable." + paramName)
                .description("action.runDelegation.variable." + paramName + "Desc")
                .type(type).create();
    }

    // Input keys use the ".variable." segment instead of ".setting."; for example, "startDate"
    // gets the name key "action.runDelegation.variable.startDate". The helper calls optional() and
    // sets the default to null explicitly.
    private void addOptionalInputParam(EventActionDefinitionBuilder eventAction, String paramName, Type<?> type) {
        eventAction.parameter().id(paramName).name("action.runDelegation.variable." + paramName)
                .description("action.runDelegation.variable." + paramName + "Desc")
                .type(type).optional().defaultValue(null).create();
    }

    // Adds the columns in array order; an empty array adds nothing.
    private void addTable(EventActionDefinitionBuilder eventAction, String tableName, String[] tableItems) {
        for (String item : tableItems) {
            addTableItem(eventAction, tableName, item);
        }
    }

    // Builds the id "table.column" and the keys under "action.runDelegation.table.column". For
    // example, ("routesTable", "arrival_time") gives the id "routesTable.arrival_time" and the
    // description key "action.runDelegation.routesTable.arrival_timeDesc". The type is always
    // VARIABLE and no default is set.
    private void addTableItem(EventActionDefinitionBuilder eventAction, String tableName, String paramName) {
        eventAction.parameter().id(tableName + "." + paramName)
                .name("action.runDelegation." + tableName + "." + paramName)
                .description("action.runDelegation." + tableName + "." + paramName + "Desc")
                .type(Types.VARIABLE).optional().create();
    }
}
