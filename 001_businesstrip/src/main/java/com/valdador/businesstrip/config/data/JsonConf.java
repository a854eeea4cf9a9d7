/*
 * Holds the business-trip settlement configuration: domestic and foreign sections, mileage rows,
 * currency expense rows, transport rows and scalar settings such as currency, country and hide
 * flags. Jackson maps it through the annotated getters, while Gson uses the fields and their
 * SerializedName keys. Several getters substitute a default for null, and the two row-list getters
 * return translated copies, so code that needs stored values reads the fields or the
 * WithoutTranslations getters. overWriteWithoutTranslations merges an update into this instance,
 * replacing a collection only when the update's is non-empty and a scalar only when the update
 * actually set it.
 */
package com.valdador.businesstrip.config.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.gson.annotations.SerializedName;
import com.valdador.businesstrip.settlement.SettlementCountry;
import com.valdador.businesstrip.util.Translation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

public class JsonConf {

    /**
     * Written by Jackson with LocalDateSerializer and read through CustomDateDeserializer on the
     * getter; Gson accepts either key.
     */
    @JsonSerialize(using = LocalDateSerializer.class)
    @SerializedName(value = "effective_date", alternate = "effectiveDate")
    private LocalDate effectiveDate;
    /**
     * Null means unset: getSettlementCountry then reports POLAND, and the merge tests this raw
     * field so a default is never copied as if it were set.
     */
    private SettlementCountry settlement_country;
    /**
     * Starts empty; the merge takes the update's map only when it has at least one entry, so an
     * empty map in an update keeps the current one.
     */
    private Map<String, String> before_save_on_map = new HashMap<String, String>();
    private Integer minimum_distance_for_diet_calculation;
    /**
     * Neither section has an initializer; both must be set before overWriteWithoutTranslations,
     * which calls into them directly.
     */
    private DomesticConf kraj;
    private ForeignConf zagranica;
    private Set<String> kilometrowka_dla = new HashSet<String>();
    private Set<String> wymog_ewidencji_pojazdu = new HashSet<String>();
    /**
     * Each row's first element is the translation key used by withTranslations; rows are stored
     * untranslated.
     */
    private List<List<String>> kilometrowka = new ArrayList<List<String>>();
    /**
     * Returned as stored by getWydatki_waluty, so changes to the list or its arrays act on this
     * object.
     */
    private List<String[]> wydatki_waluty = new ArrayList<String[]>();
    private List<List<String>> srodek_transportu = new ArrayList<List<String>>();
    private String srodek_transportu_samolot_nazwa;
    private String nawa_polskiej_waluty;
    private String currency_name;
    // Gson (upgrade step) writes and reads these under the JSON keys Jackson uses; the alternates keep
    // the old custom config, kept under field names, readable.
    @SerializedName(value = "domestic_country_name_from_kraje_array", alternate = "domesticCountryName")
    private String domesticCountryName;
    /**
     * These three flags use null for no setting; the merge copies only non-null values, so an
     * update can set a flag to true or false but never back to null.
     */
    @SerializedName(value = "hide_financed_public_transport", alternate = "hideFinancedPublicTransport")
    private Boolean hideFinancedPublicTransport;
    @SerializedName(value = "hide_financed_commuting_to_from_station", alternate = "hideFinancedCommutingToFromStation")
    private Boolean hideFinancedCommutingToFromStation;
    @SerializedName(value = "hide_financed_accommodation", alternate = "hideFinancedAccommodation")
    private Boolean hideFinancedAccommodation;

    @JsonProperty(value = "before_save_on_map")
    public Map<String, String> getBeforeSaveOnMap() {
        return before_save_on_map;
    }

    @JsonProperty(value = "kraj")
    public DomesticConf getKraj() {
        return kraj;
    }

    public void setKraj(DomesticConf kraj) {
        this.kraj = kraj;
    }

    @JsonProperty(value = "zagranica")
    public ForeignConf getZagranica() {
        return zagranica;
    }

    public void setZagranica(ForeignConf zagranica) {
        this.zagranica = zagranica;
    }

    @JsonProperty(value = "kilometrowka_dla")
    public Set<String> getKilometrowkaDla() {
        return kilometrowka_dla;
    }

    public void setKilometrowka_dla(Set<String> kilometrowka_dla) {
        this.kilometrowka_dla = kilometrowka_dla;
    }

    public void setKilometrowka(List<List<String>> kilometrowka) {
        this.kilometrowka = kilometrowka;
    }

    @JsonProperty(value = "kilometrowka")
    public List<List<String>> getKilometrowka() {
    	// Copies of the rows, each with the translation of its first element appended; rows must be
    	// non-empty, or get(0) throws. Use getKilometrowkaWithoutTranslations for the stored rows.
    	return withTranslations(kilometrowka);
    }

    public List<List<String>> getKilometrowkaWithoutTranslations() {
        return kilometrowka;
    }

    @JsonProperty(value = "wydatki_waluty")
    public List<String[]> getWydatki_waluty() {
        return wydatki_waluty;
    }

    @JsonProperty(value = "srodek_transportu")
    public List<List<String>> getSrodekTransportu() {
    	// Same rule as getKilometrowka: copies with one translated entry per row.
    	return withTranslations(srodek_transportu);
    }

    public void setSrodekTransportu(List<List<String>> srodek_transportu) {
        this.srodek_transportu = srodek_transportu;
    }

    /**
     * Maps each row to a new list of its elements plus the translation of element 0; for example,
     * a row [A, 5] becomes [A, 5, custom message for A]. Stream.toList yields unmodifiable lists,
     * so edits to the result throw, and an empty input gives an empty result.
     */
    static List<List<String>> withTranslations(List<List<String>> rows) {
        return rows.stream().map(k -> Stream.concat(k.stream(), Stream.of(Translation.getCustomMessage(k.get(0)))).toList()).toList();
    }

    @JsonProperty(value = "srodek_transportu_samolot_nazwa")
    public String getSrodekTransportuSamolotNazwa() {
        // isNotBlank treats null and whitespace-only names alike, so both read as "Samolot".
        if (StringUtils.isNotBlank(srodek_transportu_samolot_nazwa)) {
            return srodek_transportu_samolot_nazwa;
        } else {
            return "Samolot";
        }
    }

    public void setSrodekTransportuSamolotNazwa(String srodekTransportuSamolotNazwa) {
        this.srodek_transportu_samolot_nazwa = srodekTransportuSamolotNazwa;
    }

    public List<List<String>> getSrodekTransportuWithoutTranslations() {
        return srodek_transportu;
    }

    @JsonProperty(value = "wymog_ewidencji_pojazdu")
    public Set<String> getWymogEwidencjiPojazdu() {
        return wymog_ewidencji_pojazdu;
    }

    @JsonProperty(value = "nawa_polskiej_waluty")
    public String getNazwaPolskiejWaluty() {
        return nawa_polskiej_waluty;
    }

    public void setNawa_polskiej_waluty(String nawa_polskiej_waluty) {
        this.nawa_polskiej_waluty = nawa_polskiej_waluty;
    }

    @JsonProperty(value = "currency_name")
    public String getCurrencyName() {
        // Falls back in order: currency_name, then nawa_polskiej_waluty, then "PLN"; with
        // currency_name null and nawa_polskiej_waluty "X", the result is "X".
        if (currency_name != null) {
            return currency_name;
        } else if (getNazwaPolskiejWaluty() != null) {
            return getNazwaPolskiejWaluty();
        } else {
            return "PLN";
        }
    }

    public void setCurrencyName(String currency_name) {
        this.currency_name = currency_name;
    }

    @JsonProperty(value = "domestic_country_name_from_kraje_array")
    public String getDomesticCountryName() {
        // Only null takes the default here; a blank name is returned as stored, unlike the
        // aircraft name above.
        if (domesticCountryName != null) {
            return domesticCountryName;
        } else {
            return "Polska";
        }
    }

    public void setDomesticCountryName(String domesticCountryName) {
        this.domesticCountryName = domesticCountryName;
    }

    @JsonProperty(value = "effective_date")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public LocalDate getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(LocalDate effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    @JsonProperty(value = "minimum_distance_for_diet_calculation")
    public Integer getMinimumDistanceForDietCalculation() {
        // A missing threshold reads as 0 rather than null, so callers can unbox it directly.
        return minimum_distance_for_diet_calculation != null ? minimum_distance_for_diet_calculation : 0;
    }

    public void setMinimumDistanceForDietCalculation(Integer minimum_distance_for_diet_calculation) {
        this.minimum_distance_for_diet_calculation = minimum_distance_for_diet_calculation;
    }

    @JsonProperty(value = "settlement_country")
    public SettlementCountry getSettlementCountry() {
        if (settlement_country == null) {
            return SettlementCountry.POLAND;
        } else {
            return settlement_country;
        }
    }

    public void setSettlementCountry(SettlementCountry s) {
        this.settlement_country = s;
    }

    @JsonProperty("hide_financed_public_transport")
    public Boolean getHideFinancedPublicTransport() {
        return hideFinancedPublicTransport;
    }

    public void setHideFinancedPublicTransport(final Boolean hideFinancedPublicTransport) {
        this.hideFinancedPublicTransport = hideFinancedPublicTransport;
    }

    @JsonProperty("hide_financed_commuting_to_from_station")
    public Boolean getHideFinancedCommutingToFromStation() {
        return hideFinancedCommutingToFromStation;
    }

    public void setHideFinancedCommutingToFromStation(final Boolean hideFinancedCommutingToFromStation) {
        this.hideFinancedCommutingToFromStation = hideFinancedCommutingToFromStation;
    }

    @JsonProperty("hide_financed_accommodation")
    public Boolean getHideFinancedAccommodation() {
        return hideFinancedAccommodation;
    }

    public void setHideFinancedAccommodation(final Boolean hideFinancedAccommodation) {
        this.hideFinancedAccommodation = hideFinancedAccommodation;
    }

    /**
     * Merges updatedConf into this object in place; a null update changes nothing. Collections are
     * taken by reference, not copied, so afterwards this object and the update share them. Empty
     * collections and unset scalars in the update never clear existing values here.
     */
    public void overWriteWithoutTranslations(JsonConf updatedConf) {
        if (updatedConf == null) {
            return;
        }

        if (updatedConf.getBeforeSaveOnMap() != null && updatedConf.getBeforeSaveOnMap().size() > 0) {
            this.before_save_on_map = updatedConf.getBeforeSaveOnMap();
        }

        // Section merges are delegated; how a null section in the update is handled is up to
        // DomesticConf.overWrite and ForeignConf.overWriteWithoutTranslations.
        this.kraj.overWrite(updatedConf.getKraj());

        this.zagranica.overWriteWithoutTranslations(updatedConf.getZagranica());

        if (updatedConf.getKilometrowkaDla() != null && updatedConf.getKilometrowkaDla().size() > 0) {
            this.kilometrowka_dla = updatedConf.getKilometrowkaDla();
        }

        if (updatedConf.getWymogEwidencjiPojazdu() != null && updatedConf.getWymogEwidencjiPojazdu().size() > 0) {
            this.wymog_ewidencji_pojazdu = updatedConf.getWymogEwidencjiPojazdu();
        }

        // The untranslated getters are required here: the translated ones return copies with an
        // extra column, which would be stored and then get a second translation appended when
        // read.
        if (updatedConf.getKilometrowkaWithoutTranslations() != null && updatedConf.getKilometrowkaWithoutTranslations().size() > 0) {
            this.kilometrowka = updatedConf.getKilometrowkaWithoutTranslations();
        }

        if (updatedConf.getWydatki_waluty() != null && updatedConf.getWydatki_waluty().size() > 0) {
            this.wydatki_waluty = updatedConf.getWydatki_waluty();
        }

        if (updatedConf.getSrodekTransportuWithoutTranslations() != null && updatedConf.getSrodekTransportuWithoutTranslations().size() > 0) {
            this.srodek_transportu = updatedConf.getSrodekTransportuWithoutTranslations();
        }

        // The getters for these fields substitute defaults and never return null, so the update's
        // own fields tell whether it sets a value. The currency name falls back to
        // nawa_polskiej_waluty, so an update with either one sets currency_name.
        if (updatedConf.srodek_transportu_samolot_nazwa != null) {
            this.srodek_transportu_samolot_nazwa = updatedConf.getSrodekTransportuSamolotNazwa();
        }

        // getNazwaPolskiejWaluty has no default, so its null test matches a raw field test.
        if (updatedConf.getNazwaPolskiejWaluty() != null) {
            this.nawa_polskiej_waluty = updatedConf.getNazwaPolskiejWaluty();
        }

        // For example, an update with currency_name null and nawa_polskiej_waluty "X" sets
        // this.currency_name to "X", replacing any currency_name this object already had.
        if (updatedConf.currency_name != null || updatedConf.nawa_polskiej_waluty != null) {
            this.currency_name = updatedConf.getCurrencyName();
        }

        if (updatedConf.settlement_country != null) {
            this.settlement_country = updatedConf.getSettlementCountry();
        }

        if (updatedConf.domesticCountryName != null) {
            this.domesticCountryName = updatedConf.getDomesticCountryName();
        }

        // A 0 set in the update is copied too, since only the raw null check decides.
        if (updatedConf.minimum_distance_for_diet_calculation != null) {
            this.minimum_distance_for_diet_calculation = updatedConf.getMinimumDistanceForDietCalculation();
        }

        // These Boolean getters return the raw field, so the null test through them is equivalent
        // to testing the field.
        if (updatedConf.getHideFinancedPublicTransport() != null) {
            this.hideFinancedPublicTransport = updatedConf.getHideFinancedPublicTransport();
        }

        if (updatedConf.getHideFinancedCommutingToFromStation() != null) {
            this.hideFinancedCommutingToFromStation = updatedConf.getHideFinancedCommutingToFromStation();
        }

        if (updatedConf.getHideFinancedAccommodation() != null) {
            this.hideFinancedAccommodation = updatedConf.getHideFinancedAccommodation();
        }
    }

}
