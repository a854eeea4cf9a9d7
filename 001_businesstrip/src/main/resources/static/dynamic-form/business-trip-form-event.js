// Form part of the event action run-business-trip-event: a form event opens the settlement window
// as the action does (dynamic-form/business-trip-form.js), but not a second one while it is open.
window.BusinessTrip = window.BusinessTrip || {};

BusinessTrip.openOnEvent = function (ctx) {
  if (!document.getElementById('businessTripBody')) {
    BusinessTrip.open(ctx);
  }
};
