// Form part of the business-trip action and event action: turns the parameters the form gives
// (ctx, see the host's form page) into the actionConf that businessTrip/open reads, posts it and
// shows the answer, the settlement window, over the form.
window.BusinessTrip = window.BusinessTrip || {};

BusinessTrip.actionConf = function (ctx) {
  var p = ctx.params, v = ctx.variables;
  // "prefix.name" parameters of one group, e.g. generatingSettlementSummaryPdf.run -> {run: ..}
  function group(prefix, from) {
    var result = {};
    Object.keys(from).forEach(function (id) {
      if (id.indexOf(prefix + '.') === 0) { result[id.substring(prefix.length + 1)] = from[id]; }
    });
    return result;
  }
  function rows(list) { return list ? list.map(function (x) { return [x]; }) : null; }
  function values(text) { return text ? String(text).split(';') : []; }
  var variables = {values: {}, types: {}};
  (v.activityVariableParams || []).forEach(function (id, i) {
    variables.values[id] = [p.activityVariableParams[i]];
    variables.types[id] = HostForm.variableType(id);
  });
  var input = {processId: ctx.processId, activityId: ctx.activityId};
  ['id', 'type', 'personName', 'goal', 'startDate', 'finishDate', 'city', 'country', 'transportType', 'advanceDate',
   'transport', 'vehicleBrand', 'registrationNumber', 'vehicleUserAddress', 'engineCapacity'].forEach(function (id) {
    input[id] = p[id];
  });
  var other = {};
  ['settlementCountry', 'isSpendingTableVisible', 'isWarningIfDatesNotSynchronized', 'isSettlementWindowVisible',
   'isReadOnlyMode', 'itsHistoryView', 'isGridValuesCentered'].forEach(function (id) { other[id] = p[id]; });
  var amounts = values(p.advanceAmounts), currencies = values(p.advanceCurrencies);
  return {
    inputParams: input,
    outputParams: {spendingsTableParams: group('spendingsTable', v), summaryTableParams: group('summaryTable', v),
      costsTableParams: group('costsTable', v), routesTableParams: group('routesTable', v)},
    otherParams: other,
    generatingSettlementSummaryPdf: group('generatingSettlementSummaryPdf', p),
    generatingCarCardPdf: group('generatingCarCardPdf', p),
    exchangeForForeignBusinessTripsSettlement: group('exchangeForForeignBusinessTripsSettlement', p),
    spendingNames: rows(p.spendingNames), spendingTypes: rows(p.spendingTypes),
    paymentMethods: rows(p.paymentMethods), documentTypes: rows(p.documentTypes),
    fieldsToHide: p.fieldsToHide,
    advanceAmounts: amounts.length ? amounts.map(function (a) { return [Number(a.replace(',', '.'))]; }) : null,
    advanceCurrencies: currencies.length ? rows(currencies) : null,
    activityVariableParams: variables
  };
};

BusinessTrip.open = function (ctx) {
  var body = new URLSearchParams();
  body.set('actionConf', JSON.stringify(BusinessTrip.actionConf(ctx)));
  fetch(ctx.plugin + 'businessTrip/open', {method: 'POST', body: body}).then(function (response) {
    return response.text().then(function (text) {
      if (!response.ok) { throw new Error(response.status + ' ' + text); }
      HostForm.openWindow(text);
    });
  }).catch(function (e) { alert(e.message); });
};
