/*
 * Computes how long a business trip lasts, in minutes, from its legs. A domestic trip gets one
 * total, and a foreign trip gets minutes split per country. Each leg stores its departure, arrival
 * and border-crossing moments as "yyyy-MM-dd" date and "HH:mm" time strings, which are joined and
 * parsed with Joda-Time. The foreign calculation walks the legs once and credits each leg's travel
 * time and the stop before it to countries. The rules depend on the destination set, the
 * configured domestic country and the transport means, and minutes that cannot be placed yet wait
 * in a buffer until a later leg settles them. Each leg's credits are then folded into a result
 * map, and neither public method throws: failures are logged and give zero or an empty map.
 */
package com.valdador.businesstrip.settlement;

import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.database.model.BusinessTripRoute;
import com.valdador.businesstrip.util.RoutePartType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static calculations; besides the logger and message formats there is no state, so
 * separate calls never affect each other.
 */
public class TripTimeCalculator {

    private static final Logger log = LoggerFactory.getLogger(TripTimeCalculator.class);

    /**
     * Debug message formats that take the minute count first and the country name second; each
     * credit in the foreign calculation logs one of them.
     */
    protected static String LOG_MSG_TIME_ON_ROAD_ADDED = "Dodano czas w drodze %d min dla kraju %s";
    protected static String LOG_MSG_TIME_ON_ROAD_TO_BORDER_ADDED = "Dodano czas w drodze do granicy %d min dla kraju %s";
    protected static String LOG_MSG_TIME_ON_ROAD_FROM_BORDER_ADDED = "Dodano czas w drodze od granicy %d min dla kraju %s";
    protected static String LOG_MSG_BREAK_TIME_ADDED = "Dodano czas postoju  %d min dla kraju %s";
    protected static String LOG_MSG_BUFFER_TIME_ADDED = "Dodano czas z bufora  %d min dla kraju %s";

    /**
     * Returns the whole minutes from the departure of the leg numbered 1 to the arrival of the leg
     * whose number equals the set size, so only those two legs are read. For example, a first leg
     * leaving at 08:00 and a last leg arriving at 17:30 the same day give 570.
     */
    public static long calculateMinutesDomesticDelegation(Set<BusinessTripRoute> trip) {
        try {
            // An empty set returns 0 before any parsing is attempted.
            if (trip.size() <= 0) {
                return 0;
            }

            // If no leg carries number 1 or number n, these blank routes are parsed instead, and
            // any exception that raises is caught below so the method returns 0.
            BusinessTripRoute beginingRoute = new BusinessTripRoute();
            BusinessTripRoute finishRoute = new BusinessTripRoute();

            for (BusinessTripRoute route : trip) {
                if (route.getLp() == 1) {
                    beginingRoute = route;
                }

                // A single-leg trip matches both checks, so that leg's own departure and arrival
                // bound the result.
                if (route.getLp() == trip.size()) {
                    finishRoute = route;
                }
            }

            DateTime departureDate = DateTime.parse(beginingRoute.getWyjazd_data() + " " + beginingRoute.getWyjazd_godzina(), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
            DateTime arrivalDate = DateTime.parse(finishRoute.getPrzyjazd_data() + " " + finishRoute.getPrzyjazd_godzina(), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
            // Joda truncates to whole minutes, and an arrival earlier than the departure gives a
            // negative count.
            return Minutes.minutesBetween(departureDate, arrivalDate).getMinutes();
        } catch (Exception e) {
            // A malformed date or time is logged and reported as 0, which callers cannot tell
            // apart from an empty trip.
            log.error(e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Returns country name mapped to a list of minutes, built from legs taken in the set's
     * iteration order. That order decides each stop length, the last destination country and when
     * the buffer is settled. Every non-domestic list holds one element. When the config flag for
     * summing domestic time is off, the domestic list can hold several elements, one per separate
     * stay at home.
     */
    public static Map<String, List<Long>> calculateMinutesForeignDelegation(Set<BusinessTripRoute> trip, Set<String> destinationCountries, String finishDelegationDate, JsonConf config) {
        Map<String, List<Long>> result = new HashMap<>();
        try {
            // Credits of the current leg only; it is cleared at the end of every iteration, so it
            // names just the countries this leg touched.
            Map<String, Long> minutesInCountries = new HashMap<>();
            // Stays null until the first leg is read, which makes that leg's preceding stop 0.
            DateTime lastArrivalDate = null;
            // czas spędzony poza krajami docelowymi, doliczany przy najbliższym rozliczeniu kraju
            long bufforMinutes = 0;
            // The latest departure country that is in the destination set. It keeps its initial
            // value until such a departure is seen, and it is updated before the leg is settled,
            // so a leg that leaves a destination is charged to that destination.
            String lastDestinationCountry = "";
            String domesticCountryName = config.getDomesticCountryName();

            for (BusinessTripRoute route : trip) {

                log.debug("*********** Rozliczanie kolejnego odcinka ************");
                // Transport means listed in granica_odrazu credit the whole leg to one side. Other
                // means split the leg at its recorded border-crossing time.
                boolean borderOnStart = config.getZagranica().getGranica_odrazu().contains(route.getSrodek_transportu());
                log.debug("Granica liczona od razu: " + borderOnStart);
                String departureCountry = route.getWyjazd_kraj();
                DateTime departureDate = DateTime.parse(route.getWyjazd_data() + " " + route.getWyjazd_godzina(), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
                log.debug("Wyjazd " + departureCountry + " - " + departureDate);
                String arrivalCountry = route.getPrzyjazd_kraj();
                DateTime arrivalDate = DateTime.parse(route.getPrzyjazd_data() + " " + route.getPrzyjazd_godzina(), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
                log.debug("Przyjazd " + arrivalCountry + " - " + arrivalDate);
                boolean itsDestinationCountry = destinationCountries.contains(arrivalCountry);
                log.debug("Kraj " + arrivalCountry + (itsDestinationCountry ? " jest krajem docelowym" : " nie jest krajem docelowym"));
                // For example, a leg from 09:00 to 12:30 gives 210 minutes on the road, and a
                // previous arrival at 07:00 gives a 120-minute stop before it.
                long timeOnRoad = Minutes.minutesBetween(departureDate, arrivalDate).getMinutes();
                long lastBreakTime = lastArrivalDate == null ? 0 : Minutes.minutesBetween(lastArrivalDate, departureDate).getMinutes();
                log.debug("Długość postoju przed ostatnim wyjazdem (min): " + lastBreakTime);
                lastArrivalDate = arrivalDate;

                if (destinationCountries.contains(departureCountry)) {
                    lastDestinationCountry = departureCountry;
                }

                if (itsDestinationCountry) {
                    // Travel within one destination country: both the road time and the stop
                    // before it go to that country.
                    if (arrivalCountry.equalsIgnoreCase(departureCountry)) {
                        minutesInCountries.merge(arrivalCountry, timeOnRoad, Long::sum);
                        log.debug(String.format(LOG_MSG_TIME_ON_ROAD_ADDED, timeOnRoad, arrivalCountry));

                        minutesInCountries.merge(arrivalCountry, lastBreakTime, Long::sum);
                        log.debug(String.format(LOG_MSG_BREAK_TIME_ADDED, lastBreakTime, arrivalCountry));


                    } else {
                        if (borderOnStart) {
                            // Coming home with a whole-leg transport: the road, the stop and the
                            // buffer all go to the last destination country, and the domestic
                            // country gets nothing on this leg.
                            if (arrivalCountry.equalsIgnoreCase(domesticCountryName)) {
                                minutesInCountries.merge(lastDestinationCountry, timeOnRoad, Long::sum);
                                log.debug(String.format(LOG_MSG_TIME_ON_ROAD_ADDED, timeOnRoad, lastDestinationCountry));

                                minutesInCountries.merge(lastDestinationCountry, bufforMinutes, Long::sum);
                                log.debug(String.format(LOG_MSG_BUFFER_TIME_ADDED, bufforMinutes, lastDestinationCountry));
                                bufforMinutes = 0;

                                minutesInCountries.merge(lastDestinationCountry, lastBreakTime, Long::sum);
                                log.debug(String.format(LOG_MSG_BREAK_TIME_ADDED, lastBreakTime, lastDestinationCountry));
                            } else if (departureCountry.equalsIgnoreCase(domesticCountryName)) {
                                minutesInCountries.merge(departureCountry, lastBreakTime, Long::sum);
                                log.debug(String.format(LOG_MSG_BREAK_TIME_ADDED, lastBreakTime, departureCountry));

                                minutesInCountries.merge(arrivalCountry, timeOnRoad, Long::sum);
                                log.debug(String.format(LOG_MSG_TIME_ON_ROAD_ADDED, timeOnRoad, arrivalCountry));

                                minutesInCountries.merge(departureCountry, bufforMinutes, Long::sum);
                                log.debug(String.format(LOG_MSG_BUFFER_TIME_ADDED, bufforMinutes, departureCountry));
                                bufforMinutes = 0;
                            } else if (lastDestinationCountry.equalsIgnoreCase(domesticCountryName)) {
                                minutesInCountries.merge(arrivalCountry, timeOnRoad, Long::sum);
                                log.debug(String.format(LOG_MSG_TIME_ON_ROAD_ADDED, timeOnRoad, arrivalCountry));

                                minutesInCountries.merge(arrivalCountry, lastBreakTime, Long::sum);
                                log.debug(String.format(LOG_MSG_BREAK_TIME_ADDED, lastBreakTime, arrivalCountry));

                                minutesInCountries.merge(arrivalCountry, bufforMinutes, Long::sum);
                                log.debug(String.format(LOG_MSG_BUFFER_TIME_ADDED, bufforMinutes, arrivalCountry));
                                bufforMinutes = 0;
                            } else {
                                minutesInCountries.merge(lastDestinationCountry, timeOnRoad, Long::sum);
                                log.debug(String.format(LOG_MSG_TIME_ON_ROAD_ADDED, timeOnRoad, lastDestinationCountry));

                                minutesInCountries.merge(lastDestinationCountry, lastBreakTime, Long::sum);
                                log.debug(String.format(LOG_MSG_BREAK_TIME_ADDED, lastBreakTime, lastDestinationCountry));

                                minutesInCountries.merge(lastDestinationCountry, bufforMinutes, Long::sum);
                                log.debug(String.format(LOG_MSG_BUFFER_TIME_ADDED, bufforMinutes, lastDestinationCountry));
                                bufforMinutes = 0;
                            }
                        } else {
                            // The leg is split at the recorded border crossing, so time before the
                            // border belongs to the country being left and time after it to the
                            // country reached.
                            Map<RoutePartType, Long> splittedRouteAtBorder = splitRouteAtBorder(arrivalDate, departureDate, route.getData_przekroczenia_granicy(), route.getGodzina_przekroczenia_granicy());
                            // Coming home: the part before the border, the buffer and the stop go
                            // to the country left, and only the part after the border counts as
                            // domestic.
                            if (arrivalCountry.equalsIgnoreCase(domesticCountryName)) {
                                minutesInCountries.merge(lastDestinationCountry, splittedRouteAtBorder.get(RoutePartType.TO_THE_BORDER), Long::sum);
                                log.debug(String.format(LOG_MSG_TIME_ON_ROAD_TO_BORDER_ADDED, splittedRouteAtBorder.get(RoutePartType.TO_THE_BORDER), lastDestinationCountry));

                                minutesInCountries.merge(arrivalCountry, splittedRouteAtBorder.get(RoutePartType.FROM_THE_BORDER), Long::sum);
                                log.debug(String.format(LOG_MSG_TIME_ON_ROAD_FROM_BORDER_ADDED, splittedRouteAtBorder.get(RoutePartType.FROM_THE_BORDER), arrivalCountry));

                                minutesInCountries.merge(lastDestinationCountry, bufforMinutes, Long::sum);
                                log.debug(String.format(LOG_MSG_BUFFER_TIME_ADDED, bufforMinutes, lastDestinationCountry));
                                bufforMinutes = 0;

                                minutesInCountries.merge(lastDestinationCountry, lastBreakTime, Long::sum);
                                log.debug(String.format(LOG_MSG_BREAK_TIME_ADDED, lastBreakTime, lastDestinationCountry));
                            } else if (lastDestinationCountry.equalsIgnoreCase(departureCountry)) {
                                minutesInCountries.merge(departureCountry, lastBreakTime, Long::sum);
                                log.debug(String.format(LOG_MSG_BREAK_TIME_ADDED, lastBreakTime, departureCountry));

                                minutesInCountries.merge(departureCountry, splittedRouteAtBorder.get(RoutePartType.TO_THE_BORDER), Long::sum);
                                log.debug(String.format(LOG_MSG_TIME_ON_ROAD_TO_BORDER_ADDED, splittedRouteAtBorder.get(RoutePartType.TO_THE_BORDER), departureCountry));

                                minutesInCountries.merge(arrivalCountry, splittedRouteAtBorder.get(RoutePartType.FROM_THE_BORDER), Long::sum);
                                log.debug(String.format(LOG_MSG_TIME_ON_ROAD_FROM_BORDER_ADDED, splittedRouteAtBorder.get(RoutePartType.FROM_THE_BORDER), arrivalCountry));
                            } else if (lastDestinationCountry.equalsIgnoreCase(domesticCountryName)) {
                                minutesInCountries.merge(arrivalCountry, lastBreakTime, Long::sum);
                                log.debug(String.format(LOG_MSG_BREAK_TIME_ADDED, lastBreakTime, arrivalCountry));

                                minutesInCountries.merge(arrivalCountry, timeOnRoad, Long::sum);
                                log.debug(String.format(LOG_MSG_TIME_ON_ROAD_ADDED, timeOnRoad, arrivalCountry));

                                minutesInCountries.merge(arrivalCountry, bufforMinutes, Long::sum);
                                log.debug(String.format(LOG_MSG_BUFFER_TIME_ADDED, bufforMinutes, arrivalCountry));
                                bufforMinutes = 0;
                            } else {
                                minutesInCountries.merge(lastDestinationCountry, lastBreakTime, Long::sum);
                                log.debug(String.format(LOG_MSG_BREAK_TIME_ADDED, lastBreakTime, lastDestinationCountry));

                                minutesInCountries.merge(lastDestinationCountry, splittedRouteAtBorder.get(RoutePartType.TO_THE_BORDER), Long::sum);
                                log.debug(String.format(LOG_MSG_TIME_ON_ROAD_TO_BORDER_ADDED, splittedRouteAtBorder.get(RoutePartType.TO_THE_BORDER), lastDestinationCountry));

                                minutesInCountries.merge(arrivalCountry, splittedRouteAtBorder.get(RoutePartType.FROM_THE_BORDER), Long::sum);
                                log.debug(String.format(LOG_MSG_TIME_ON_ROAD_FROM_BORDER_ADDED, splittedRouteAtBorder.get(RoutePartType.FROM_THE_BORDER), arrivalCountry));

                                minutesInCountries.merge(lastDestinationCountry, bufforMinutes, Long::sum);
                                log.debug(String.format(LOG_MSG_BUFFER_TIME_ADDED, bufforMinutes, lastDestinationCountry));
                                bufforMinutes = 0;
                            }
                        }
                    }
                } else {
                    // Arriving somewhere outside the destination set within one country: neither
                    // the road nor the stop can be placed, so both are buffered.
                    if (arrivalCountry.equalsIgnoreCase(departureCountry)) {
                        bufforMinutes += timeOnRoad;
                        bufforMinutes += lastBreakTime;
                    } else {
                        // With a whole-leg transport, the stop is credited only when the leg
                        // leaves the last destination country; the road time is always buffered.
                        if (borderOnStart) {
                            if (lastDestinationCountry.equalsIgnoreCase(departureCountry)) {
                                minutesInCountries.merge(lastDestinationCountry, lastBreakTime, Long::sum);
                                log.debug(String.format(LOG_MSG_BREAK_TIME_ADDED, lastBreakTime, lastDestinationCountry));
                            } else {
                                bufforMinutes += lastBreakTime;
                            }
                            bufforMinutes += timeOnRoad;
                        } else {
                            if (lastDestinationCountry.equalsIgnoreCase(departureCountry)) {
                                // Leaving the domestic country, when it counts as a destination,
                                // for a non-destination: time before the border stays domestic and
                                // time after it is buffered.
                                if (departureCountry.equalsIgnoreCase(domesticCountryName)) {

                                    Map<RoutePartType, Long> splittedRouteAtBorder = splitRouteAtBorder(arrivalDate, departureDate, route.getData_przekroczenia_granicy(), route.getGodzina_przekroczenia_granicy());
                                    minutesInCountries.merge(departureCountry, splittedRouteAtBorder.get(RoutePartType.TO_THE_BORDER), Long::sum);
                                    log.debug(String.format(LOG_MSG_TIME_ON_ROAD_TO_BORDER_ADDED, splittedRouteAtBorder.get(RoutePartType.TO_THE_BORDER), departureCountry));

                                    bufforMinutes += splittedRouteAtBorder.get(RoutePartType.FROM_THE_BORDER);
                                } else {
                                    minutesInCountries.merge(departureCountry, timeOnRoad, Long::sum);
                                    log.debug(String.format(LOG_MSG_TIME_ON_ROAD_ADDED, timeOnRoad, departureCountry));
                                }

                                minutesInCountries.merge(departureCountry, lastBreakTime, Long::sum);
                                log.debug(String.format(LOG_MSG_BREAK_TIME_ADDED, lastBreakTime, departureCountry));
                            } else {
                                // The leg starts outside the last destination country, so both its
                                // stop and its road time wait in the buffer.
                                bufforMinutes += lastBreakTime;
                                bufforMinutes += timeOnRoad;
                            }
                        }
                    }
                }

                // Folds this leg's credits into the running result. Countries already in the
                // result are added to, and new ones get a one-element list.
                minutesInCountries.keySet().forEach(country -> {
                    List<Long> domesticMinutes = result.get(country);
                    // Separate domestic stays are kept apart only when summing is switched off and
                    // the domestic country already has a list.
                    if (domesticMinutes != null && domesticCountryName.equalsIgnoreCase(country) &&
                            !config.getZagranica().getSumowac_czas_w_kraju_do_liczenia_delegacji()) {

                        // A leg that enters the domestic country from abroad opens a new stay; any
                        // other leg adds to the latest one. For example, [300] plus 120 on a
                        // homecoming leg gives [300, 120], and a following domestic-only leg
                        // crediting 45 gives [300, 165].
                        if (domesticCountryName.equalsIgnoreCase(arrivalCountry) && !domesticCountryName.equalsIgnoreCase(departureCountry)) {
                            result.get(country).add(minutesInCountries.get(country));
                        } else {
                            result.get(country).set(domesticMinutes.size() - 1, result.get(country).get(domesticMinutes.size() - 1) + minutesInCountries.get(country));
                        }
                    } else {
                        // When a homecoming leg credited all its minutes to a foreign country, a 0
                        // is appended so later domestic minutes fill a fresh stay instead of
                        // adding to the previous one. This needs an existing domestic list.
                        if (notDomesticCountryWithArrivalInDomesticWithoutMinutes(country, minutesInCountries, arrivalCountry, domesticCountryName)
                                && !config.getZagranica().getSumowac_czas_w_kraju_do_liczenia_delegacji() &&
                                result.get(domesticCountryName) != null) {
                            result.get(domesticCountryName).add(0l);
                        }

                        // The first credit creates a one-element list, and later credits add to
                        // element 0. So this path never adds a second element.
                        result.compute(country, (key, value) -> {
                            if (value == null) {
                                List<Long> minutesArray = new ArrayList<>();
                                minutesArray.add(minutesInCountries.get(key));
                                return minutesArray;
                            } else {
                                value.set(0, value.get(0) + minutesInCountries.get(key));
                                return value;
                            }
                        });
                    }
                });
                // Clearing is needed so the next leg's fold does not add this leg's minutes a
                // second time.
                minutesInCountries.clear();
            }
        } catch (Exception e) {
            // Any exception drops everything collected so far and returns an empty map rather than
            // a partial one.
            log.error(e.getMessage(), e);
            return new HashMap<>();
        }

        return result;
    }

    /**
     * True when the given country is not domestic, is the only country credited on this leg, and
     * the leg arrives in the domestic country, meaning the homecoming leg gave the domestic
     * country no minutes.
     */
    private static boolean notDomesticCountryWithArrivalInDomesticWithoutMinutes(String country, Map<String, Long> minutesInCountries, String arrivalCountry, String domesticCountryName) {
        return !domesticCountryName.equalsIgnoreCase(country) && minutesInCountries.size() == 1 && domesticCountryName.equalsIgnoreCase(arrivalCountry);
    }

    /**
     * Splits a leg at its crossing moment. For example, departing at 10:00, crossing at 13:15 and
     * arriving at 15:00 gives 195 minutes to the border and 105 after it, which add up to the 300
     * of the whole leg. Arrival comes before departure in the parameter list, and the callers pass
     * them in that order.
     */
    private static Map<RoutePartType, Long> splitRouteAtBorder(DateTime arrivalDate, DateTime departureDate, String crossBorderDate, String crossBorderTime) {
        Map<RoutePartType, Long> splittedRoute = new HashMap<>();
        DateTime dateBorderCross = DateTime.parse(crossBorderDate + " " + crossBorderTime, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
        long timeToBorder = Minutes.minutesBetween(departureDate, dateBorderCross).getMinutes();
        long timeFromBorder = Minutes.minutesBetween(dateBorderCross, arrivalDate).getMinutes();
        splittedRoute.put(RoutePartType.TO_THE_BORDER, timeToBorder);
        splittedRoute.put(RoutePartType.FROM_THE_BORDER, timeFromBorder);
        return splittedRoute;
    }

}
