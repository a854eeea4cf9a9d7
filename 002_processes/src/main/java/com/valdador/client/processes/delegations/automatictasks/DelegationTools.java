/*
 * Helpers for the delegation tasks: a currency-rate lookup against NBP's published XML tables,
 * with a static cache keyed by date, and a formatter for semicolon-separated amount lists. The
 * lookup first tries the cache. Otherwise it reads the table directory listing, walks back day by
 * day from the day before the requested date to the first matching table file, and divides that
 * file's average rate by its unit. Rates for dates not in the future are stored in the shared
 * cache, which lives as long as the class.
 */
package com.valdador.client.processes.delegations.automatictasks;

import java.io.DataInputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DelegationTools {

    private static Logger log = Logger.getLogger(DelegationTools.class);
    /**
     * The outer key is the requested date string, the inner key the currency code. The value is
     * the rate as text formatted with "#.####".
     */
    private static Map<String, Map<String, String>> rates = new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * Metoda pobiera kurs walutowy z nbp dla daty przekazanej w currencyDate.
     *
     * @param currency     Symbol waluty (np. EUR/USD)
     * @param currencyDate data kwotowania
     * @return Kwotowanie pobranej waluty
     */
    public static Double getCurrencyRateFromNbp(String currency, String currencyDate) {
        SimpleDateFormat workflowDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat nbpDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        // The "yyMMdd" form is the string searched for inside table names in the directory
        // listing.
        SimpleDateFormat nbpListDateFormat = new SimpleDateFormat("yyMMdd");

        Double kurs = null;
        // sprawdz czy waluta jest roznoa od PLN
        if (currency.compareTo("PLN") != 0) {
            //pobierz z cache kursy walutowe dla daty
            Map<String, String> dailyRates = rates.get(currencyDate);
            if (dailyRates != null) {
                //pobierz z cache kurs waluty
                String currencyRate = dailyRates.get(currency);
                // The literal text "null" counts as a missing cache entry.
                if (currencyRate != null && currencyRate.compareTo("null") != 0) {
                    log.debug("Kurs pobrany z mapy:" + currencyRate);
                    // Cached text comes from DecimalFormat with default-locale symbols and may use
                    // a comma, hence the replace before parsing.
                    kurs = Double.valueOf(currencyRate.replace(",", "."));
                }
            }
            //jezeli brak kursu w cache to pobierz z NBP
            if (kurs == null) {
                ArrayList<String> lista_xml = new ArrayList<String>();
                //pobierz liste plikow xml z kursami
                try {
                    nbpDateFormat.format(workflowDateFormat.parse(currencyDate));
                    // The base location can be overridden with the "nbp.tables.url" system
                    // property, and the listing is read line by line.
                    URL u = new URL(System.getProperty("nbp.tables.url", "https://static.nbp.pl/dane/kursy/xml") + "/dir.txt");
                    log.debug(u.toString());
                    try (DataInputStream theHTML = new DataInputStream(u.openStream())) {

                        String thisLine;
                        while ((thisLine = theHTML.readLine()) != null) {
                            if (!StringUtils.isBlank(thisLine.trim())) {
                                // Only non-blank listing lines beginning with "a" are kept as
                                // candidate table names.
                                if (thisLine.substring(0, 1).compareTo("a") == 0)
                                    lista_xml.add(thisLine);
                            }
                        }
                    }
                    log.debug("Zakonczenie pobierania listy XML z NBP");
                } catch (Exception e) {
                    log.error("Błąd podczas pobierania listy XML z NBP" + e.getMessage(), e);
                }
                //jezeli udalo sie pobrac liste to przejdz dalej
                if (lista_xml.size() != 0) {
                    //pobierz plik XML zawierajacy kursy waluty
                    try {
                        boolean nieznaleziono = true;
                        String url = System.getProperty("nbp.tables.url", "https://static.nbp.pl/dane/kursy/xml") + "/";
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(workflowDateFormat.parse(currencyDate));
                        //od daty w currencyDate bedziemy odejmowac po 1 dniu
                        cal.add(Calendar.DAY_OF_MONTH, -1);
                        String szukana_data = nbpListDateFormat.format(cal.getTime());
                        String data_ustalenia_kursu = workflowDateFormat.format(cal.getTime());
                        // cofanie sie o kolejne dni az do znalezienia pliku w liscie
                        while (nieznaleziono) {
                            for (int i = 0; i < lista_xml.size(); i++) {
                                if (lista_xml.get(i).indexOf(szukana_data) != -1) {
                                    // The table location is the base plus "/", the matched listing
                                    // line and ".xml".
                                    url = url + lista_xml.get(i) + ".xml";
                                    nieznaleziono = false;
                                    break;
                                } else {
                                    if (i == lista_xml.size() - 1) break;
                                }
                            }
                            if (nieznaleziono == false) break;
                            cal.add(Calendar.DAY_OF_MONTH, -1);
                            szukana_data = nbpListDateFormat.format(cal.getTime());
                            log.debug("Szukana data w pliku NBP: " + szukana_data);
                            data_ustalenia_kursu = workflowDateFormat.format(cal.getTime());
                        }
                        // Jezeli udalo sie znalezc plik XML z kursem walut NBP to wejdz dalej
                        if (nieznaleziono == false) {
                            String kurs_sredni = "";
                            String przelicznik = "";

                            try (DataInputStream theHTML = new DataInputStream(new URL(url).openStream())) {

                                String thisLine;
                                String szukana_linia = "<kod_waluty>" + currency + "</kod_waluty>";
                                while ((thisLine = theHTML.readLine()) != null) {
                                    // The unit kept is the last <przelicznik> line seen before the
                                    // currency's code line, because the loop stops at that code.
                                    if (thisLine.indexOf("<przelicznik>") != -1) {
                                        przelicznik = thisLine.replace("</przelicznik>", "");
                                        przelicznik = przelicznik.replace("<przelicznik>", "");
                                        przelicznik = przelicznik.trim();
                                        przelicznik = przelicznik.replace(",", ".");
                                    }
                                    if (thisLine.indexOf(szukana_linia) != -1) {
                                        // The average rate is read from the line right after the
                                        // code line. If that line is null the call throws, the
                                        // catch below handles it, and the rate stays null.
                                        thisLine = theHTML.readLine();
                                        kurs_sredni = thisLine.replace("</kurs_sredni>", "");
                                        kurs_sredni = kurs_sredni.replace("<kurs_sredni>", "");
                                        kurs_sredni = kurs_sredni.trim();
                                        kurs_sredni = kurs_sredni.replace(",", ".");
                                        break;
                                    }
                                }
                                // The rate is the average divided by the unit, so "3,0000" with
                                // unit "100" gives 0.03. If either is missing, the rate stays
                                // null.
                                if (kurs_sredni.compareTo("") != 0 && przelicznik.compareTo("") != 0)
                                    kurs = Double.valueOf(kurs_sredni) / Double.valueOf(przelicznik);

                                // data_ustalenia_kursu, the date of the table actually used, is
                                // only logged.
                                log.debug("Zakonczenie pobierania kursu " + currency + " z dnia " + currencyDate + "(" + data_ustalenia_kursu + ")");
                            } catch (Exception e) {
                                //brak pliku XML do obsługi, zostanie zwrócony null
                                log.error("Błąd podczas pobierania kursu " + currency + " z NBP");
                            }
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
            try {
                Date dCurrentDate = new Date();
                Date dCurrencyDate = workflowDateFormat.parse(currencyDate);
                // Only dates not after now are cached, and only when a rate was found. After a
                // cache hit this rewrites the same value, and a newly made inner map is attached
                // to the outer map.
                if (dCurrencyDate.getTime() <= dCurrentDate.getTime()) {
                    if (dailyRates == null) {
                        dailyRates = new ConcurrentHashMap<String, String>();
                    }
                    // "#.####" rounds the stored rate to at most four decimals.
                    NumberFormat formatter = new DecimalFormat("#.####");
                    if (kurs != null) {
                        dailyRates.put(currency, formatter.format(kurs));
                        rates.put(currencyDate, dailyRates);
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        } else {
            kurs = 1.00d;
        }
        // The result is null when no rate was found; DelegationBeforeSave turns that into 0.
        return kurs;
    }


    /**
     * Metoda służąca do sformatowania kwot w pozycjach delegacji.
     *
     * @param sIn Zmienna zawierająca tablicę kwot do przeformatowania
     * @return Przeformatowana tablica kwot w formacie prezentacji: "# ###.##;-# ###.##"
     */
    public static String changeDoubleFormat4(String sIn) {
        if (!StringUtils.isBlank(sIn)) {
            DecimalFormat twoDForm = new DecimalFormat("# ###.##;-# ###.##");

            twoDForm.setMinimumFractionDigits(4);
            twoDForm.setGroupingUsed(true);
            twoDForm.setGroupingSize(3);

            DecimalFormatSymbols symbols = twoDForm.getDecimalFormatSymbols();
            symbols.setGroupingSeparator(' ');
            symbols.setDecimalSeparator('.');
            twoDForm.setDecimalFormatSymbols(symbols);
            // This split drops trailing empty entries, while empty inner entries become zero.
            // Example: "1;;2.5" gives "1.0000;0.0000;2.5000".
            String[] sAmount = sIn.split(";");
            sIn = "";

            for (String amount : sAmount) {
                if (amount.compareToIgnoreCase("") != 0) {
                    sIn = sIn + twoDForm.format(Double.parseDouble(amount)) + ";";
                } else {
                    sIn = sIn + twoDForm.format(0d) + ";";
                }
            }
            // The ";" added after the last formatted amount is cut.
            sIn = sIn.substring(0, sIn.length() - 1);
        }

        return sIn;
    }
}
