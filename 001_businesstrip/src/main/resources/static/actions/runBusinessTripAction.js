// Action runBusinessTripAction: its button opens the settlement window (dynamic-form/business-trip-form.js).
HostForm.actions.runBusinessTripAction = function (ctx) {
  BusinessTrip.open(ctx);
};
