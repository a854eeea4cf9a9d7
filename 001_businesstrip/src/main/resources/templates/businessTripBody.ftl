<#ftl output_format="HTML">
<#-- Settlement window of a business trip (businessTrip/open); its script is static/js/businessTripBody.js. -->
<#function t key><#return springMacroRequestContext.getMessage(key)></#function>
<#assign p = inputParams base = springMacroRequestContext.pathToServlet foreign = (p.type!"") == "zagranica">
<#macro col name label type="text" list=""><th data-col="${name}"<#if type != "text"> data-type="${type}"</#if><#if list != ""> data-list="${list}"</#if><#if type == "hidden"> hidden</#if>>${t(label)}</th></#macro>
<div id="businessTripBody" data-base="${base}" data-id="${p.id}" data-type="${p.type!}" data-process-id="${p.processId!}"
     data-activity-id="${p.activityId!}" data-msg-settled="${t("businessTrip.view.settled")}"
     data-msg-saved="${t("businessTrip.view.saved")}" data-msg-generated="${t("businessTrip.view.generated")}"
     data-msg-dates="${t("businessTrip.view.datesNotSynchronized")}">
<style>
#businessTripBody table{border-collapse:collapse;margin:.3em 0} #businessTripBody th,#businessTripBody td{border:1px solid #ccc;padding:2px 4px;text-align:left}
#businessTripBody input{width:9em} #businessTripBody .bt-error{color:#b00}
#businessTripBody.bt-centered td,#businessTripBody.bt-centered td input{text-align:center}
</style>
<h2>${t("businessTrip.view.title")} ${p.id} (${springMacroRequestContext.getMessage("businessTrip.view.type." + (p.type!""), p.type!"")})</h2>
<#if (success!"") == "false"><p class="bt-error">${springMacroRequestContext.getMessage(message!"", message!"")}</p></#if>
<table class="bt-base">
  <tr data-field="imie_nazwisko"><th>${t("action.runDelegation.variable.personName")}</th><td><input name="imie_nazwisko" value="${p.personName!}"></td>
      <th>${t("action.runDelegation.variable.goal")}</th><td><input name="cel_delegacji" value="${p.goal!}"></td></tr>
  <tr><th>${t("action.runDelegation.variable.startDate")}</th><td><input type="date" name="data_odjazdu" value="${(p.startDate?string("yyyy-MM-dd"))!}"></td>
      <th>${t("action.runDelegation.variable.finishDate")}</th><td><input type="date" name="data_powrotu" value="${(p.finishDate?string("yyyy-MM-dd"))!}"></td></tr>
  <tr><th>${t("action.runDelegation.variable.city")}</th><td><input name="miasto_docelowe" value="${p.city!}"></td>
      <th>${t("action.runDelegation.variable.country")}</th><td><input name="kraje_docelowe" value="${p.country!}"></td></tr>
  <tr><th>${t("action.runDelegation.variable.advanceDate")}</th><td><input type="date" name="data_wydania_zaliczki" value="${(p.advanceDate?string("yyyy-MM-dd"))!}"></td>
      <th>${t("action.runDelegation.variable.transport")}</th><td><select name="podstawowy_srodek_transportu" data-list="transports" data-value="${p.transport!}"></select></td></tr>
  <tr data-field="data_kursu"><th>${t("businessTrip.view.rateDate")}</th><td><input type="date" name="data_kursu" readonly value="${(p.rateDate?string("yyyy-MM-dd"))!}"></td></tr>
</table>

<h3>${t("businessTrip.view.route")}</h3>
<table data-rows="routeData"><thead><tr>
  <#if foreign><@col "wyjazd_kraj" "action.runDelegation.routesTable.departure_country" "text" "countries"/></#if>
  <@col "wyjazd_miejscowosc" "action.runDelegation.routesTable.departure_city"/>
  <@col "wyjazd_data" "action.runDelegation.routesTable.departure_date" "date"/>
  <@col "wyjazd_godzina" "action.runDelegation.routesTable.departure_time" "time"/>
  <#if foreign><@col "przyjazd_kraj" "action.runDelegation.routesTable.arrival_country" "text" "countries"/></#if>
  <@col "przyjazd_miejscowosc" "action.runDelegation.routesTable.arrival_city"/>
  <@col "przyjazd_data" "action.runDelegation.routesTable.arrival_date" "date"/>
  <@col "przyjazd_godzina" "action.runDelegation.routesTable.arrival_time" "time"/>
  <@col "srodek_transportu" "action.runDelegation.routesTable.means_of_transport" "text" "transports"/>
  <@col "km" "action.runDelegation.routesTable.distance_traveled" "number"/>
  <#if foreign><@col "data_przekroczenia_granicy" "action.runDelegation.routesTable.date_crossing_border" "date"/>
  <@col "godzina_przekroczenia_granicy" "action.runDelegation.routesTable.time_crossing_border" "time"/></#if>
</tr></thead><tbody></tbody></table>
<button type="button" data-add="routeData">+ ${t("businessTrip.view.addRow")}</button>

<h3>${t("businessTrip.view.quantities")}</h3>
<table data-rows="quantitiesData"><thead><tr>
  <#if foreign><@col "kraj" "action.runDelegation.variable.country" "text" "countries"/></#if>
  <#list ["niezapewnione_doby_komunikacji_miejskiej", "niezapewnione_noclegi", "zapewnione_sniadania", "zapewnione_obiady", "zapewnione_kolacje"] as name>
  <@col name=name label="businessTrip.view.quantities." + name type="number"/></#list>
  <@col "calodobowe_wyzywienie" "businessTrip.view.quantities.calodobowe_wyzywienie" "text" "yesNo"/>
  <#if foreign><@col "niezapewnione_przejazdy_do_z_dworca" "businessTrip.view.quantities.niezapewnione_przejazdy_do_z_dworca"/></#if>
</tr></thead><tbody></tbody></table>
<#if foreign><button type="button" data-add="quantitiesData">+ ${t("businessTrip.view.addRow")}</button></#if>

<div data-section="spendings" hidden>
<h3>${t("businessTrip.view.spendings")}</h3>
<table data-rows="spendingsData"><thead><tr>
  <@col "wydatek_id" "action.runDelegation.spendingsTable.wydatek_id" "hidden"/>
  <@col "nazwa_wydatku" "action.runDelegation.spendingsTable.nazwa_wydatku" "text" "spendingNames"/>
  <@col "rodzaj_wydatku" "action.runDelegation.spendingsTable.rodzaj_wydatku" "text" "spendingTypes"/>
  <@col "paymentMethod" "action.runDelegation.spendingsTable.paymentMethod" "text" "paymentMethods"/>
  <@col "documentType" "action.runDelegation.spendingsTable.documentType" "text" "documentTypes"/>
  <@col "koszt" "action.runDelegation.spendingsTable.koszt" "number"/>
  <#if foreign><@col "waluta" "action.runDelegation.spendingsTable.waluta" "text" "currencies"/></#if>
  <@col "data" "action.runDelegation.spendingsTable.data" "date"/>
</tr></thead><tbody></tbody></table>
<button type="button" data-add="spendingsData">+ ${t("businessTrip.view.addRow")}</button>
</div>

<h3>${t("businessTrip.view.vehicle")}</h3>
<table class="bt-vehicle">
  <tr><th>${t("businessTrip.view.vehicleType")}</th><td><select name="sr_lokomocji" data-list="vehicles"></select></td>
      <th>${t("businessTrip.view.fuelCosts")}</th><td><select name="koszty_paliwa"><option value="nie przedstawiono">${t("businessTrip.view.fuelCosts.notPresented")}</option>
      <option value="przedstawiono">${t("businessTrip.view.fuelCosts.presented")}</option></select></td></tr>
  <tr><th>${t("action.runDelegation.variable.vehicleBrand")}</th><td><input name="marka_pojazdu" value="${p.vehicleBrand!}"></td>
      <th>${t("action.runDelegation.variable.registrationNumber")}</th><td><input name="nr_rejestracyjny" value="${p.registrationNumber!}"></td></tr>
  <tr><th>${t("action.runDelegation.variable.vehicleUserAddress")}</th><td><input name="adres_uzytkownika_pojazdu" value="${p.vehicleUserAddress!}"></td>
      <th>${t("action.runDelegation.variable.engineCapacity")}</th><td><input type="number" name="pojemnosc_silnika" value="${(p.engineCapacity?c)!}"></td></tr>
</table>

<h3>${t("businessTrip.view.advances")}</h3>
<table data-rows="advances"><thead><tr>
  <@col "amount" "businessTrip.view.advances.amount" "number"/><@col "currency" "businessTrip.view.advances.currency" "text" "currencies"/>
</tr></thead><tbody></tbody></table>
<button type="button" data-add="advances">+ ${t("businessTrip.view.addRow")}</button>

<#if (activityVariableParams.values)??>
<h3>${t("action.runDelegation.variable.activityVariableParams")}</h3>
<ul><#list activityVariableParams.values as name, values><li>${name}: ${values?join(", ")}</li></#list></ul>
</#if>

<h3>${t("businessTrip.view.comments")}</h3>
<textarea name="comments" rows="2" cols="60"></textarea>

<h3>${t("businessTrip.view.result")}</h3>
<table class="bt-result">
<#list ["dieta_kraj", "ryczalt_noclegi_kraj", "ryczalt_srodki_miejskie_kraj", "kilometrowka", "dieta_zagranica", "ryczalt_noclegi_zagranica",
        "ryczalt_srodki_miejskie_zagranica", "niezapewnione_przejazdy_do_z_dworca", "suma_wydatki", "minuty_w_delegacji", "daty_zgodne_z_wnioskiem"] as key>
  <tr data-result="${key}"><th>${t("businessTrip.view.result." + key)}</th><td></td></tr>
</#list>
</table>
<p class="bt-status"></p>
<p><button type="button" data-do="settle">${t("businessTrip.view.settle")}</button>
   <button type="button" data-do="saveToProcess">${t("businessTrip.view.saveToProcess")}</button>
   <button type="button" data-do="generateAndLink">${t("businessTrip.view.generatePdf")}</button>
   <button type="button" data-do="close">${t("businessTrip.view.close")}</button></p>
<#list ["settlement.settle.errorMsg.incorrectType", "settlement.saveToProcess.errorMsg.spendingsTab.noIdOnProcessMap",
        "settlement.saveToProcess.errorMsg.noIdInSpendingsTab", "settlement.saveToProcess.errorMsg.costsTab.noIdOnProcessMap",
        "settlement.saveToProcess.errorMsg.noIdInCostsTab", "settlement.saveToProcess.errorMsg.summaryTab.noIdOnProcessMap",
        "settlement.saveToProcess.errorMsg.noIdInSummaryTab", "exchange.errorMsg.blankParamDate", "exchange.errorMsg.incorrectParamDays",
        "exchange.errorMsg.incorrectDateInVar", "exchange.errorMsg.wrongExchangeRateDateTypeParam",
        "document.generate.errorMsg.incorrectTemplateName", "document.generate.errorMsg.incorrectTemplateLocation", "read.errorMsg"] as key>
<span hidden data-key="${key}">${t(key)}</span></#list>
<script src="${base}/js/businessTripBody.js"></script>
</div>
