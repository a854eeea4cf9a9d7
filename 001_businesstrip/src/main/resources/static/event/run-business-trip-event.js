// Event action run-business-trip-event: its form event opens the settlement window
// (dynamic-form/business-trip-form-event.js).
HostForm.eventActions['run-business-trip-event'] = function (ctx) {
  BusinessTrip.openOnEvent(ctx);
};
