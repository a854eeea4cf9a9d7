/*
 * Static helpers for number formatting, validation of optional inputs, rounding and currency
 * conversion, and conversion between two-digit-year and yyyy-MM-dd dates. A few of them also make
 * database calls through Hibernate and the platform SQL finder. Each format call clones one of the
 * prepared DecimalFormat templates. On request, the clone gets a space for grouping and the
 * decimal separator from the DECIMAL_SEPARATOR system parameter. The validation helpers turn null
 * into "Nie", 0 or 0.0 instead of failing.
 */
package com.valdador.businesstrip.util;

import com.plusmpm.database.hibernate.HibernateUtil;
import com.valdador.businesstrip.exception.DMException;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SharkUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DecimalFormat instances are static templates: the format methods below clone one for each
 * call, as DecimalFormat is not thread-safe.
 */
public class Tools {
    private static final Logger log = LoggerFactory.getLogger(Tools.class);

    /**
     * Sets '.' as the decimal separator, and only originalFormat uses these symbols.
     */
    private static DecimalFormatSymbols originalDfs = new DecimalFormatSymbols();
    /**
     * Backs toString, with no grouping, every fraction digit kept and the default DecimalFormat
     * rounding, so 1234.5 prints as "1234.5".
     */
    private static DecimalFormat originalFormat = new DecimalFormat();
    /**
     * Two fixed decimals with half-up rounding; grouping and separators follow the default locale
     * unless replaced per call.
     */
    private static DecimalFormat amountFormat = new DecimalFormat();
    /**
     * No fraction digits, with half-up rounding.
     */
    private static DecimalFormat integerFormat = new DecimalFormat();
    /**
     * Keeps every fraction digit, as used by formatKurs.
     */
    private static DecimalFormat noPrecisionFormat = new DecimalFormat();

    // Formaty

    public static final String date_format = "yyyy-MM-dd";
    public static final String hour_format = "HH:mm";
    public static final String date_hour_format = "yyyy-MM-dd, HH:mm";
    /**
     * Two-digit-year pattern read by changeDateFormat.
     */
    public static final String waluta_format = "yy-MM-dd";

    static {
        originalDfs.setDecimalSeparator(".".charAt(0));
        originalFormat.setDecimalFormatSymbols(originalDfs);
        originalFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
        originalFormat.setGroupingUsed(false);
        initializeDecimalFormat(amountFormat, 2);
        initializeDecimalFormat(integerFormat, 0);
        initializeDecimalFormat(noPrecisionFormat, null);
    }

    /**
     * Applies initialization of {@link DecimalFormat} instance: <br/>
     * - round half-up <br/>
     * - fraction digits limitation due to {@link Integer#MAX_VALUE} or
     * <code>decimalPrecision</code>
     *
     * @param format           {@link DecimalFormat} to be initialized
     * @param decimalPrecision The exact number of decimal places to be shown
     */
    private static void initializeDecimalFormat(DecimalFormat format, Integer decimalPrecision) {
        format.setRoundingMode(RoundingMode.HALF_UP);
        if (decimalPrecision != null) {
            format.setMinimumFractionDigits(decimalPrecision);
            format.setMaximumFractionDigits(decimalPrecision);
        } else {
            format.setMaximumFractionDigits(Integer.MAX_VALUE);
        }
    }

    public static String toString(Number value) {
        if (value == null)
            return "";
        return ((DecimalFormat) originalFormat.clone()).format(value);
    }

    /**
     * Maps isTak onto "Tak" or "Nie", and null gives "Nie".
     */
    public static String walidacjaTakNie(String in, String errorMsg) throws DMException {
        if (in == null)
            return "Nie";
        try {
            if (!isTak(in)) {
                return "Nie";
            } else
                return "Tak";
        } catch (NullPointerException e) {
            throw new DMException(errorMsg);
        }
    }

    /**
     * Null becomes 0.
     */
    public static int walidacjaInteger(Integer in, String errorMsg) throws DMException {
        if (in == null)
            return 0;
        return in;
    }

    /**
     * Null or blank gives 0. A comma is accepted as the decimal separator ("1,5" gives 1.5). Other
     * non-numeric text throws DMException with errorMsg.
     */
    public static double walidacjaDouble(String in, String errorMsg) throws DMException {
        if (in == null || in.trim().equalsIgnoreCase(""))
            return 0d;
        try {
            return parseDouble(in);
        } catch (NumberFormatException e) {
            throw new DMException(errorMsg);
        }
    }

    public static double walidacjaDouble(Double in, String errorMsg) throws DMException {
        if (in == null)
            return 0d;
        return in;
    }

    /**
     * True only for "tak" in any letter case. Null, blank and any other text give false, and
     * surrounding spaces are not stripped, so " tak " gives false.
     */
    public static boolean isTak(String in) {
        if (in == null || in.trim().equalsIgnoreCase("")) {
            return false;
        } else if (in.equalsIgnoreCase("tak")) {
            return true;
        }
        return false;
    }

    /**
     * Zwraca pusty string, jeśli wartość jest null
     */

    public static String returnEmptyIfNull(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * Funkcja formatuje wartości decimal do dwóch miejsc po przecinku,
     * wartość null zwraca jako pusty string
     *
     * @param value
     * @param useSystemPropertiesDecimalSeparator jeśli wartość true to separatorem
     *                                            dziesiętnym jest wartość parametru systemowego DECIMAL_SEPARATOR
     */

    public static String formatKwota(Double value, boolean useSystemPropertiesDecimalSeparator) {
        if (value == null) {
            return "";
        }
        // The symbols are replaced on this call's copy only, so a later call that passes false
        // keeps the default ones.
        DecimalFormat format = (DecimalFormat) amountFormat.clone();
        if (useSystemPropertiesDecimalSeparator) {
            setDecimalFormatSymbols(format);
        }
        return format.format(value);
    }

    /**
     * Same as formatKwota, but every fraction digit is kept, so 4.1234 stays 4.1234.
     */
    public static String formatKurs(Double value, boolean useSystemPropertiesDecimalSeparator) {
        if (value == null) {
            return "";
        }
        DecimalFormat format = (DecimalFormat) noPrecisionFormat.clone();
        if (useSystemPropertiesDecimalSeparator) {
            setDecimalFormatSymbols(format);
        }
        return format.format(value);
    }

    /**
     * Rounds half-up to whole units, so 2.5 gives "3".
     */
    public static String formatIlosc(Double value, boolean useSystemPropertiesDecimalSeparator) {
        if (value == null) {
            return "";
        }
        DecimalFormat format = (DecimalFormat) integerFormat.clone();
        if (useSystemPropertiesDecimalSeparator) {
            setDecimalFormatSymbols(format);
        }
        return format.format(value);
    }

    public static String formatIlosc(Integer value, boolean useSystemPropertiesDecimalSeparator) {
        if (value == null) {
            return "";
        }
        DecimalFormat format = (DecimalFormat) integerFormat.clone();
        if (useSystemPropertiesDecimalSeparator) {
            setDecimalFormatSymbols(format);
        }
        return format.format(value);
    }

    /**
     * Zaokrąglenie do dwóch miejsc po przecinku
     *
     * @param liczba zaokrąglana liczba
     * @return zaokrąglona liczba
     */
    public static double round2(double liczba) {
        // Math.round adds one half and floors. So 1.234 gives 1.23, and a tie goes toward positive
        // infinity: -0.125 gives -0.12.
        return Math.round(liczba * 100d) / 100d;
    }

    /**
     * Zaokrąglenie do czterech miejsc po przecinku
     *
     * @param liczba zaokrąglana liczba
     * @return zaokrąglona liczba
     */
    public static double round4(Double liczba) {
        // Four-decimal form of round2; a null argument throws NullPointerException on unboxing.
        return Math.round(liczba * 10000d) / 10000d;
    }

    /**
     * Metoda dokonuje konwersji kwoty na inną walutę, z wykorzystaniem
     * podanego kursu
     */
    public static Double convertCurrency(Double dAmount, Double dRate) {
        // new BigDecimal(double) takes the exact binary value of each argument, and the product
        // goes back to double, so 100 at a rate of 4.5 gives 450.0. Null arguments throw
        // NullPointerException.
        BigDecimal amount = new BigDecimal(dAmount);
        BigDecimal rate = new BigDecimal(dRate);
        return amount.multiply(rate).doubleValue();
    }

    /**
     * Runs a native SQL statement in its own transaction and returns false when it throws, after
     * logging the error. The commit is reached in both cases.
     */
    @SuppressWarnings("deprecation")
    public static Boolean executeInternalQueryNonSelect(String query) {
        Boolean result = true;
        Session sess = HibernateUtil.getSession();
        Transaction trans = sess.beginTransaction();
        try {
            sess.createSQLQuery(query).executeUpdate();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result = false;
        }
        trans.commit();
        return result;
    }

    /**
     * Minutes to hours with two decimals and the system separator, so 90 gives 1.50.
     */
    public static String zmienMinutyNaGodziny(long minuty) {
        return Tools.formatKwota(minuty / 60.0, true);
    }

    /**
     * Minutes to days in the same form, so 2160 gives 1.50.
     */
    public static String zmienMinutyNaDni(long minuty) {
        return Tools.formatKwota(minuty / (60.0 * 24.0), true);
    }

    /**
     * Logs msg and then one line per entry, only when trace is enabled, so the map is not walked
     * otherwise.
     */
    public static void logTraceContextMap(Map<String, Object> mapa, String msg) {
        if (log.isTraceEnabled()) {
            log.trace(msg);
            mapa.forEach((key, value) -> log.trace(key + " = " + value));
        }

    }

    /**
     * Returns {year, month, day} as two-digit strings. Date.getYear counts from 1900, so
     * subtracting 100 gives the year within the 2000s, and months are shifted from zero-based to
     * one-based. Single digits are padded, so day 5 becomes "05".
     */
    public static String[] zmienDateNaString(Date data) {
        String[] data_czesci = new String[3];

        int rok = data.getYear() - 100; // rok = numer roku - 2000

        int miesiac = data.getMonth() + 1;
        int dzien = data.getDate();

        // dzień
        if (dzien < 10)
            data_czesci[2] = "0" + String.valueOf(dzien);
        else
            data_czesci[2] = String.valueOf(dzien);

        // miesiąc
        if (miesiac < 10)
            data_czesci[1] = "0" + String.valueOf(miesiac);
        else
            data_czesci[1] = String.valueOf(miesiac);

        // rok
        if (rok < 10)
            data_czesci[0] =  "0"+ String.valueOf(rok);
        else
            data_czesci[0] = String.valueOf(rok);

        return data_czesci;

    }

    /**
     * Turns "yy-MM-dd" text into "yyyy-MM-dd". SimpleDateFormat places a two-digit year within 80
     * years before and 20 after the current date. A parse failure is logged and gives an empty
     * string.
     */
    public static String changeDateFormat(String date) {
        String formated_date = "";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(Tools.waluta_format);
            Date data_waluty = sdf.parse(date);
            sdf = new SimpleDateFormat(Tools.date_format);

            formated_date = sdf.format(data_waluty);

        } catch (ParseException e) {
            log.error(e.getMessage(), e);
        }

        return formated_date;
    }

    /**
     * Keeps the first 10 characters, the yyyy-MM-dd part of a longer date-time text. Null or blank
     * text gives an empty string.
     */
    public static String getDateSubstring(String dateString) {
        if (StringUtils.isBlank(dateString)) {
            return "";
        }
        return dateString.length() > 10 ? dateString.substring(0, 10) : dateString;
    }

    /**
     * True when an activity with this id exists at the given activity definition; the ids are
     * passed as bound parameters, not in the SQL text.
     */
    public static boolean czyProcesNaEtapie(String act_id, String def_id) {
        SQLBuilder builder = new SQLBuilder();
        builder.setQuery("select 1 as wynik from activities where activitydefinitionid=:ACTDEFID and id=:ACTIVITYID");
        builder.addScalar("wynik", StandardBasicTypes.INTEGER);
        builder.setParameter("ACTDEFID", def_id);
        builder.setParameter("ACTIVITYID", act_id);

        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> db_results = finder.find(builder);
        if (db_results != null && !db_results.isEmpty())
            return true;

        return false;
    }

    /**
     * Reads a process's definition version as an int, with the join column name taken from
     * SharkUtils. No row gives 0, and a non-numeric version throws NumberFormatException.
     */
    public static int pobierzWersjePakietu(String proc_id) {
        SQLBuilder builder = new SQLBuilder();

        builder.setQuery("select def.ProcessDefinitionVersion as wersja from processes prc join ProcessDefinitions def on prc.ProcessDefinition = def."
                + SharkUtils.getSharkIdColumn() + " where prc.Id=:PROCID");
        builder.addScalar("wersja", StandardBasicTypes.STRING);
        builder.setParameter("PROCID", proc_id);

        SQLFinder finder = FinderFactory.getSQLFinder();
        List<Map<String, Object>> db_results = finder.find(builder);
        if (!db_results.isEmpty()) {
            String wersja_pakietu = db_results.get(0).get("wersja").toString();
            log.debug("wersja_pakietu: " + wersja_pakietu);
            return Integer.parseInt(wersja_pakietu);
        }
        return 0;

    }

    /**
     * Accepts yyyy-MM-dd or yy-MM-dd, and a year below 100 is taken as 2000 plus it, so "07-03-05"
     * gives year 2007. The month is made zero-based for Calendar. The time of day stays at the
     * current time, because only year, month and day are set. Text without three dash-separated
     * parts throws.
     */
    public static Date zmienStringNaDate(String date) {

        String[] data_czesci = date.split("-");
        int year = Integer.parseInt(data_czesci[0]);
        if (year < 100) {
            year += 2000;

        }
        int month = Integer.parseInt(data_czesci[1]) - 1;
        int day = Integer.parseInt(data_czesci[2]);

        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        return cal.getTime();
    }
    
	/**
	 * Every comma becomes a dot, so "1,234.5" turns into "1.234.5" and throws
	 * NumberFormatException.
	 */
	public static Double parseDouble(String value) {
		return Double.parseDouble(value.replace(",", "."));
	}
	
	/**
	 * Uses a space as the grouping separator and the first character of the DECIMAL_SEPARATOR
	 * system parameter, default ".", as the decimal separator. Other symbols come from the default
	 * locale.
	 */
	private static void setDecimalFormatSymbols(DecimalFormat format) {
		DecimalFormatSymbols ds = new DecimalFormatSymbols();
		ds.setGroupingSeparator(" ".charAt(0));
		ds.setDecimalSeparator(SystemProperties.getString(DefinedSystemParameter.DECIMAL_SEPARATOR.getKey(), ".").charAt(0));

		format.setDecimalFormatSymbols(ds);
	}
}
