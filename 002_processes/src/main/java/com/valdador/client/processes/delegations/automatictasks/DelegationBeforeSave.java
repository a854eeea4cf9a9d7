/*
 * Before a business trip is written to the process, this merges the trip's spendings into the
 * process variable map, whose cost columns are semicolon-separated strings with one entry per row.
 * It first splits the existing rows and builds cost dates for "dieta" and "ryczałt" rows. It then
 * looks up a booking rate per row through DelegationTools.getCurrencyRateFromNbp on the settlement
 * date, and recomputes PLN amounts as amount times the row's own rate. Next it appends one entry
 * per spending to every column and writes the columns back. Finally it sums the PLN column into
 * "podsumowanie_kosztow". The map is changed in place and also returned.
 */
package com.valdador.client.processes.delegations.automatictasks;

import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.businesstrip.database.model.BusinessTripSpendings;
import com.valdador.businesstrip.module.BusinessTripListeners;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DelegationBeforeSave implements BusinessTripListeners {

    public static Logger log = Logger.getLogger(DelegationBeforeSave.class);

    /**
     * Each listed key must be present, because a missing one makes toString throw
     * NullPointerException. "kwota_zaliczki" must hold a Double and "potwierdzam_pobranie_za" a
     * String.
     */
    public Map<String, Object> beforeWriteToProcess(Map<String, Object> mMapaZmiennych, BusinessTrip businessTrip) {

        log.info(" Invoke DelegationBeforeSave");

        Set<BusinessTripSpendings> mWydatki = businessTrip.getWydatki();
        String sOpisLinii = mMapaZmiennych.get("opis_linii").toString();
        // The -1 limit keeps trailing empty entries, so every row yields an entry, as in the splits
        // below.
        String[] tOpisLinii = sOpisLinii.split(";", -1);
        String sKwotaBruttoWaluta = mMapaZmiennych.get("kwota_brutto_w_walucie").toString();
        // The unconverted array keeps commas and is parsed later with its own replace, while the
        // converted one is parsed directly. Both have the same entry count, since only commas
        // change.
        String sTempKwotaBrutto = sKwotaBruttoWaluta.replaceAll(",", ".");
        String[] sTabelaKwotaBrutto = sKwotaBruttoWaluta.split(";", -1);
        String[] sTabelaKwotyBruttoWaluta = sTempKwotaBrutto.split(";", -1);
        String sWalutaKosztu = mMapaZmiennych.get("waluta_kosztu").toString();
        String[] sTabelaWalutaKosztu = sWalutaKosztu.split(";", -1);
        log.debug("sTabelaWalutaKosztu: " + sWalutaKosztu);

        String sKursWaluty = mMapaZmiennych.get("kurs_waluty_kosztu").toString();
        String sTempKursWaluty = sKursWaluty.replaceAll(",", ".");
        String[] sTabelaKursuWaluty = sTempKursWaluty.split(";", -1);
        String sKosztPLN = mMapaZmiennych.get("kwota_brutto_w_pln").toString();
        String sZmiennaKosztPLN = "";
        String sDataKosztu = "";
        String sDataRozliczenia = mMapaZmiennych.get("data_rozliczenia").toString();
        //Wyznacz date postania kosztu dle opisu lini
        for (String opis : tOpisLinii) {
            // Only "dieta" or "ryczałt" rows add a date, joined by ";" once the string is
            // non-blank; other rows add nothing. Example: "dieta;hotel;ryczałt" with settlement
            // date D gives "D;D".
            if ((opis.contains("dieta") || opis.contains("ryczałt")) && !sDataKosztu.startsWith(";") && !StringUtils.isBlank(sDataKosztu)) {
                sDataKosztu += ";" + sDataRozliczenia;
            } else if (opis.contains("dieta") || opis.contains("ryczałt")) {
                sDataKosztu += sDataRozliczenia;
            }
        }

        String sNrDelegacji = mMapaZmiennych.get("id_delegacji_tko").toString();


        //POBRANIE DANYCH KOSZTOW Z TABELKI KOSZTOW
        int iDlugoscTabeliKosztow = sTabelaKwotyBruttoWaluta.length;


        String sKursKsiegowy = "";
        String sKwotaWgKursuKsiegowego = "";
        double dTempKwota = 0;
        double dPodsumowanieWgKursu = 0;
        log.debug(sDataRozliczenia);
        //Wyznaczenie kursu ksiegowego na dzien rozliczenia i utworzenie stringów z kursem ksiegowym dla waluty i kwotą koszty według kursu ksiegowego
        for (int i = 0; i < sTabelaKwotaBrutto.length; i++) {
            // The rate is reset per row so that a blank currency never reuses the previous row's
            // rate.
            double dKursKsiegowy = 0;
            // The loop runs over the gross-amount count, so the currency list needs at least as
            // many entries. A blank currency, or a rate NBP does not give, leaves the rate at 0.
            if (!StringUtils.isBlank(sTabelaWalutaKosztu[i])) {
                dKursKsiegowy = Objects.requireNonNullElse(DelegationTools.getCurrencyRateFromNbp(sTabelaWalutaKosztu[i], sDataRozliczenia), 0d);
            }
            log.debug(sTabelaWalutaKosztu[i]);
            log.debug(dKursKsiegowy);
            log.debug(sTabelaKwotaBrutto[i]);
            // A zero rate or a missing amount still writes an entry, which keeps these lists aligned
            // with the rows.
            if (dKursKsiegowy == 0 || StringUtils.isEmpty(sTabelaKwotaBrutto[i])) {
                dTempKwota = 0;
            } else
                dTempKwota = Double.parseDouble(sTabelaKwotaBrutto[i].replace(",", ".")) * dKursKsiegowy;

            // changeDoubleFormat4 renders the rate with four decimals, so 4.5 becomes "4.5000".
            sKursKsiegowy = sKursKsiegowy.concat(DelegationTools.changeDoubleFormat4(Double.toString(dKursKsiegowy))).concat(";");
            sKwotaWgKursuKsiegowego = sKwotaWgKursuKsiegowego.concat(Double.toString(dTempKwota)).concat(";");
            dPodsumowanieWgKursu += dTempKwota;
        }
        // Each row added a trailing ";", which is cut here. Splitting with -1 yields at least one
        // element, so both strings are non-empty at this point.
        sKursKsiegowy = sKursKsiegowy.substring(0, sKursKsiegowy.length() - 1);
        sKwotaWgKursuKsiegowego = sKwotaWgKursuKsiegowego.substring(0, sKwotaWgKursuKsiegowego.length() - 1);
        log.debug(sKursKsiegowy);
        log.debug(sKwotaWgKursuKsiegowego);
        log.debug(dPodsumowanieWgKursu);

        for (int i = 0; i < iDlugoscTabeliKosztow; i++) {
            // Rows missing an amount or a rate get an empty entry, so this list keeps one entry per
            // row. Example: amounts "100;;50" with rates "4.5;;4" give "450.0;;200.0".
            if (StringUtils.isEmpty(sTabelaKwotyBruttoWaluta[i]) || StringUtils.isEmpty(sTabelaKursuWaluty[i])) {
                sZmiennaKosztPLN += i == 0 ? "" : ";";
                continue;
            }
            // A non-numeric amount or rate throws NumberFormatException, which stops the whole
            // method.
            double dKwotaBrutto = Double.parseDouble(sTabelaKwotyBruttoWaluta[i]);
            double dKursWymiany = Double.parseDouble(sTabelaKursuWaluty[i]);
            double dKwotaPLN = dKwotaBrutto * dKursWymiany;
            String sTemp = Double.toString(dKwotaPLN);
            if (i == 0) {
                sZmiennaKosztPLN = sTemp;
            } else {
                sZmiennaKosztPLN = sZmiennaKosztPLN + ";" + sTemp;
            }
        }

        sZmiennaKosztPLN.replaceAll(".", ",");
        // The incoming "kwota_brutto_w_pln" value read above is replaced by the column recomputed
        // from amounts and rates.
        sKosztPLN = sZmiennaKosztPLN;


        //przemialam wszystkie mozliwe wydatki i wprowadzilam do zmiennych
        for (BusinessTripSpendings temp : mWydatki) {
            // Each spending appends exactly one entry to every column, keeping the rows aligned.
            // The trip's delegation number is repeated once per spending, and order follows the
            // Set returned by getWydatki.
            sOpisLinii = sOpisLinii + ";" + temp.getNazwa_wydatku();
            sKwotaBruttoWaluta = sKwotaBruttoWaluta + ";" + temp.getKoszt();
            sWalutaKosztu = sWalutaKosztu + ";" + temp.getWaluta();
            sKursWaluty = sKursWaluty + ";" + DelegationTools.changeDoubleFormat4(temp.getKurs().toString());
            sKosztPLN = sKosztPLN + ";" + temp.getKoszt_pln().toString();
            sNrDelegacji = sNrDelegacji + ";" + businessTrip.getNr_delegacji();
            sDataKosztu = sDataKosztu + ";" + temp.getData();
            // Unlike the row loop, this rate is appended through plain double concatenation, so
            // 4.5 appears as "4.5" rather than "4.5000".
            double dKursKsiegowyWydatki = Objects.requireNonNullElse(DelegationTools.getCurrencyRateFromNbp(temp.getWaluta(), sDataRozliczenia), 0d);
            sKursKsiegowy = sKursKsiegowy + ";" + dKursKsiegowyWydatki;
            double dKwotaWgKursuWydatki = temp.getKoszt() * dKursKsiegowyWydatki;
            sKwotaWgKursuKsiegowego = sKwotaWgKursuKsiegowego + ";" + dKwotaWgKursuWydatki;
            dPodsumowanieWgKursu += dKwotaWgKursuWydatki;

            log.debug("dPodsumowanieWgKursu: " + dPodsumowanieWgKursu);
        }

        mMapaZmiennych.put("opis_linii", sOpisLinii);
        mMapaZmiennych.put("kwota_brutto_w_walucie", sKwotaBruttoWaluta);
        mMapaZmiennych.put("waluta_kosztu", sWalutaKosztu);
        mMapaZmiennych.put("kurs_waluty_kosztu", sKursWaluty);
        mMapaZmiennych.put("kwota_brutto_w_pln", sKosztPLN);
        mMapaZmiennych.put("kurs_ksiegowy", sKursKsiegowy);
        mMapaZmiennych.put("kwota_wg_kursu", sKwotaWgKursuKsiegowego);
        mMapaZmiennych.put("id_delegacji_tko", sNrDelegacji);
        // "data_kosztu" is written back only when the map already has that key.
        if (mMapaZmiennych.containsKey("data_kosztu"))
            mMapaZmiennych.put("data_kosztu", sDataKosztu);
        // This split drops trailing empty entries, and the check below skips empty ones inside.
        // Example: "450.0;;200.0" sums to 650.0.
        String[] sTablicaKosztow = sKosztPLN.split(";");
        double dKosztCalkowity = 0;
        for (String temp : sTablicaKosztow) {
            if (!StringUtils.isEmpty(temp))
                dKosztCalkowity += Double.parseDouble(temp);
        }


        //Ustawiamy datę kursu waluty do utworzonej delegacji
        log.debug("Wykonano rozliczenie w module delegacji. Ustawiam datę kursu: " + businessTrip.getData_wydania_zaliczki());
        // Only the first ten characters of the advance date are kept; a shorter value throws
        // StringIndexOutOfBoundsException.
        mMapaZmiennych.put("data_kursu", businessTrip.getData_wydania_zaliczki().substring(0, 10));
        // The cast unboxes, so a missing "kwota_zaliczki" throws NullPointerException.
        double kwota_zaliczki = (Double) mMapaZmiennych.get("kwota_zaliczki");
        String potwierdzam_pobranie_za = (String) mMapaZmiennych.get("potwierdzam_pobranie_za");
        // An answer of exactly "NIE" zeroes the advance.
        if (potwierdzam_pobranie_za.compareTo("NIE") == 0)
            kwota_zaliczki = 0;
        double kwota_do_zwrotu = dKosztCalkowity - kwota_zaliczki;

        // Rounding to two decimals: 650.456 times 100 gives 65045.6, which rounds to 65046 and
        // becomes 650.46.
        dKosztCalkowity = Math.round(dKosztCalkowity * 100);
        dKosztCalkowity = dKosztCalkowity / 100;
        kwota_do_zwrotu = Math.round(kwota_do_zwrotu * 100);
        kwota_do_zwrotu = kwota_do_zwrotu / 100;
        // Only the rounded cost total is stored in the map.
        mMapaZmiennych.put("podsumowanie_kosztow", dKosztCalkowity);

        return mMapaZmiennych;
    }

}
