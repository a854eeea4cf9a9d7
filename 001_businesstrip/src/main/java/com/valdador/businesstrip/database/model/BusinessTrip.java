/*
 * Maps one row of table roz_del, keyed by the String nr_delegacji, together with five child
 * collections that are loaded with it. Each child table has an nr_delegacji column that is written
 * from this side through @JoinColumn, while BusinessTripActivityVariableValue and
 * BusinessTripAdvance map that column read-only. Cascade ALL and orphanRemoval mean that saving or
 * deleting a trip saves or deletes its children, and removing an element from a set deletes that
 * row. Jackson writes variables and advances with the trip and omits their back-links, so the
 * output has no cycle. The class only holds values and computes none of its columns.
 */
package com.valdador.businesstrip.database.model;

import com.fasterxml.jackson.annotation.JsonManagedReference;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;

@Entity
@Table(name = "roz_del")
public class BusinessTrip {
    /**
     * Assigned key with no generator, so setNr_delegacji must be called before the first persist;
     * each child row stores this value in its nr_delegacji column. Hibernate rejects a change of
     * this value on an entity it already manages.
     */
    @Id private String nr_delegacji;
    /**
     * The length values size the columns when the schema is generated; the entity neither checks
     * nor truncates text, so overlong values reach the database as given.
     */
    @Column(length = 1024)
    private String imie_nazwisko;
    @Column(length = 2048)
    private String cel_delegacji;
    /**
     * data_odjazdu, data_powrotu and data_wydania_zaliczki are plain text of at most 100
     * characters; nothing here parses them or compares them.
     */
    @Column(length = 100)
    private String data_odjazdu;
    @Column(length = 100)
    private String data_powrotu;
    @Column(length = 2048)
    private String miasto_docelowe;
    @Column(length = 100)
    private String data_wydania_zaliczki;
    @Column(length = 1024)
    private String srodek_transportu;
    @Column(length = 2048)
    private String kraje_docelowe;
    @Column(length = 100)
    private String typ_delegacji;
    @Column(length = 100)
    private String koszty_paliwa;
    @Column(length = 1024)
    private String sr_lokomocji;
    @Column(length = 1024)
    private String marka_pojazdu;
    @Column(length = 1024)
    private String nr_rejestracyjny;
    @Column(length = 2048)
    private String adres_uzytkownika_pojazdu;
    /**
     * Numeric and Boolean columns use wrapper types, so null is stored as SQL NULL and stays
     * distinct from 0 or false; unboxing a null one throws NullPointerException.
     */
    @Column private Double pojemnosc_silnika;
    @Column private Double stawka_za_1_km;
    /**
     * godziny_w_delegacji is an Integer and minuty_w_delegacji a Long; the class keeps them
     * independent and derives neither from the other.
     */
    @Column private Integer godziny_w_delegacji;
    @Column private Long minuty_w_delegacji;
    /**
     * Not persisted: it is null on every loaded trip until setKraje_minuty is called, and its
     * contents are lost when the entity is reloaded.
     */
    @Transient private Map<String, Long> kraje_minuty;
    @Column private Double kilometrowka;
    @Column(length = 2048)
    private String uwagi;
    @Column private Boolean daty_zgodne_z_wnioskiem;
    @Column private Double dieta_kraj;
    @Column private Double ryczalt_srodki_miejskie_kraj;
    @Column private Double ryczalt_noclegi_kraj;
    @Column private Double dieta_zagranica;
    @Column private Double ryczalt_srodki_miejskie_zagranica;
    @Column private Double ryczalt_noclegi_zagranica;
    @Column private Double ryczalt_za_przejazdy_do_z_dworca;
    @Column private Boolean czy_przekroczono_dystans_dla_diety;

    /**
     * Kept sorted by BusinessTripRoute's natural order, both in this TreeSet and in the sorted set
     * Hibernate supplies on load. Elements must therefore be Comparable, and two routes that
     * compare as equal count as one, so the second add is ignored.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "nr_delegacji")
    @Sort(type = SortType.NATURAL)
    private SortedSet<BusinessTripRoute> trasa = new TreeSet<>();

    /**
     * Unordered, so iteration order is not fixed; duplicates are judged by BusinessTripQuantities'
     * equals and hashCode.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "nr_delegacji")
    private Set<BusinessTripQuantities> ilosci = new HashSet<>();

    /**
     * Loaded rows arrive sorted by id ascending and the LinkedHashSet keeps that order; elements
     * added in memory go at the end until the next load.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "nr_delegacji")
    @OrderBy(value = "id ASC")
    private Set<BusinessTripSpendings> wydatki = new LinkedHashSet<>();

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "nr_delegacji")
    @JsonManagedReference
    private Set<BusinessTripActivityVariableValue> variables = new HashSet<>();

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "nr_delegacji")
    @JsonManagedReference
    private Set<BusinessTripAdvance> advances = new LinkedHashSet<>();

    /**
     * Stored as given; nothing in this class sums wydatki into it, so code that changes the
     * spendings has to update it too.
     */
    @Column private Double suma_wydatki;

    public String getNr_delegacji() {
        return this.nr_delegacji;
    }

    public String getImie_nazwisko() {
        return this.imie_nazwisko;
    }

    public String getCel_delegacji() {
        return this.cel_delegacji;
    }

    public String getData_odjazdu() {
        return this.data_odjazdu;
    }

    public String getData_powrotu() {
        return this.data_powrotu;
    }

    public String getMiasto_docelowe() {
        return this.miasto_docelowe;
    }

    public String getData_wydania_zaliczki() {
        return this.data_wydania_zaliczki;
    }

    public String getSrodek_transportu() {
        return this.srodek_transportu;
    }

    public String getKraje_docelowe() {
        return this.kraje_docelowe;
    }

    public String getTyp_delegacji() {
        return this.typ_delegacji;
    }

    public String getKoszty_paliwa() {
        return this.koszty_paliwa;
    }

    public String getSr_lokomocji() {
        return this.sr_lokomocji;
    }

    public String getMarka_pojazdu() {
        return this.marka_pojazdu;
    }

    public String getNr_rejestracyjny() {
        return this.nr_rejestracyjny;
    }

    public String getAdres_uzytkownika_pojazdu() {
        return this.adres_uzytkownika_pojazdu;
    }

    public Double getPojemnosc_silnika() {
        return this.pojemnosc_silnika;
    }

    public Double getStawka_za_1_km() {
        return this.stawka_za_1_km;
    }

    public Integer getGodziny_w_delegacji() {
        return this.godziny_w_delegacji;
    }

    public Long getMinuty_w_delegacji() {
        return this.minuty_w_delegacji;
    }

    public Map<String, Long> getKraje_minuty() {
        return this.kraje_minuty;
    }

    public Double getKilometrowka() {
        return this.kilometrowka;
    }

    public String getUwagi() {
        return this.uwagi;
    }

    public Boolean getDaty_zgodne_z_wnioskiem() {
        return this.daty_zgodne_z_wnioskiem;
    }

    public Double getDieta_kraj() {
        return this.dieta_kraj;
    }

    public Double getRyczalt_srodki_miejskie_kraj() {
        return this.ryczalt_srodki_miejskie_kraj;
    }

    public Double getRyczalt_noclegi_kraj() {
        return this.ryczalt_noclegi_kraj;
    }

    public Double getDieta_zagranica() {
        return this.dieta_zagranica;
    }

    public Double getRyczalt_srodki_miejskie_zagranica() {
        return this.ryczalt_srodki_miejskie_zagranica;
    }

    public Double getRyczalt_noclegi_zagranica() {
        return this.ryczalt_noclegi_zagranica;
    }

    public Double getRyczalt_za_przejazdy_do_z_dworca() {
        return this.ryczalt_za_przejazdy_do_z_dworca;
    }

    public Boolean getCzy_przekroczono_dystans_dla_diety() {
        return this.czy_przekroczono_dystans_dla_diety;
    }

    /**
     * Returns the live set, not a copy: adding or removing through it changes what is saved on the
     * next flush, and removals delete child rows.
     */
    public SortedSet<BusinessTripRoute> getTrasa() {
        return this.trasa;
    }

    public Set<BusinessTripQuantities> getIlosci() {
        return this.ilosci;
    }

    public Set<BusinessTripSpendings> getWydatki() {
        return this.wydatki;
    }

    public Set<BusinessTripActivityVariableValue> getVariables() {
        return this.variables;
    }

    public Set<BusinessTripAdvance> getAdvances() {
        return this.advances;
    }

    public Double getSuma_wydatki() {
        return this.suma_wydatki;
    }

    /**
     * Setting the key on a new trip is enough for its children, because their nr_delegacji column
     * is filled from it when the collections are written.
     */
    public void setNr_delegacji(final String nr_delegacji) {
        this.nr_delegacji = nr_delegacji;
    }

    public void setImie_nazwisko(final String imie_nazwisko) {
        this.imie_nazwisko = imie_nazwisko;
    }

    public void setCel_delegacji(final String cel_delegacji) {
        this.cel_delegacji = cel_delegacji;
    }

    public void setData_odjazdu(final String data_odjazdu) {
        this.data_odjazdu = data_odjazdu;
    }

    public void setData_powrotu(final String data_powrotu) {
        this.data_powrotu = data_powrotu;
    }

    public void setMiasto_docelowe(final String miasto_docelowe) {
        this.miasto_docelowe = miasto_docelowe;
    }

    public void setData_wydania_zaliczki(final String data_wydania_zaliczki) {
        this.data_wydania_zaliczki = data_wydania_zaliczki;
    }

    public void setSrodek_transportu(final String srodek_transportu) {
        this.srodek_transportu = srodek_transportu;
    }

    public void setKraje_docelowe(final String kraje_docelowe) {
        this.kraje_docelowe = kraje_docelowe;
    }

    public void setTyp_delegacji(final String typ_delegacji) {
        this.typ_delegacji = typ_delegacji;
    }

    public void setKoszty_paliwa(final String koszty_paliwa) {
        this.koszty_paliwa = koszty_paliwa;
    }

    public void setSr_lokomocji(final String sr_lokomocji) {
        this.sr_lokomocji = sr_lokomocji;
    }

    public void setMarka_pojazdu(final String marka_pojazdu) {
        this.marka_pojazdu = marka_pojazdu;
    }

    public void setNr_rejestracyjny(final String nr_rejestracyjny) {
        this.nr_rejestracyjny = nr_rejestracyjny;
    }

    public void setAdres_uzytkownika_pojazdu(final String adres_uzytkownika_pojazdu) {
        this.adres_uzytkownika_pojazdu = adres_uzytkownika_pojazdu;
    }

    public void setPojemnosc_silnika(final Double pojemnosc_silnika) {
        this.pojemnosc_silnika = pojemnosc_silnika;
    }

    public void setStawka_za_1_km(final Double stawka_za_1_km) {
        this.stawka_za_1_km = stawka_za_1_km;
    }

    public void setGodziny_w_delegacji(final Integer godziny_w_delegacji) {
        this.godziny_w_delegacji = godziny_w_delegacji;
    }

    public void setMinuty_w_delegacji(final Long minuty_w_delegacji) {
        this.minuty_w_delegacji = minuty_w_delegacji;
    }

    /**
     * Keeps the given map by reference, so later changes to that map show here.
     */
    public void setKraje_minuty(final Map<String, Long> kraje_minuty) {
        this.kraje_minuty = kraje_minuty;
    }

    public void setKilometrowka(final Double kilometrowka) {
        this.kilometrowka = kilometrowka;
    }

    public void setUwagi(final String uwagi) {
        this.uwagi = uwagi;
    }

    public void setDaty_zgodne_z_wnioskiem(final Boolean daty_zgodne_z_wnioskiem) {
        this.daty_zgodne_z_wnioskiem = daty_zgodne_z_wnioskiem;
    }

    public void setDieta_kraj(final Double dieta_kraj) {
        this.dieta_kraj = dieta_kraj;
    }

    public void setRyczalt_srodki_miejskie_kraj(final Double ryczalt_srodki_miejskie_kraj) {
        this.ryczalt_srodki_miejskie_kraj = ryczalt_srodki_miejskie_kraj;
    }

    public void setRyczalt_noclegi_kraj(final Double ryczalt_noclegi_kraj) {
        this.ryczalt_noclegi_kraj = ryczalt_noclegi_kraj;
    }

    public void setDieta_zagranica(final Double dieta_zagranica) {
        this.dieta_zagranica = dieta_zagranica;
    }

    public void setRyczalt_srodki_miejskie_zagranica(
            final Double ryczalt_srodki_miejskie_zagranica) {
        this.ryczalt_srodki_miejskie_zagranica = ryczalt_srodki_miejskie_zagranica;
    }

    public void setRyczalt_noclegi_zagranica(final Double ryczalt_noclegi_zagranica) {
        this.ryczalt_noclegi_zagranica = ryczalt_noclegi_zagranica;
    }

    public void setRyczalt_za_przejazdy_do_z_dworca(
            final Double ryczalt_za_przejazdy_do_z_dworca) {
        this.ryczalt_za_przejazdy_do_z_dworca = ryczalt_za_przejazdy_do_z_dworca;
    }

    public void setCzy_przekroczono_dystans_dla_diety(
            final Boolean czy_przekroczono_dystans_dla_diety) {
        this.czy_przekroczono_dystans_dla_diety = czy_przekroczono_dystans_dla_diety;
    }

    /**
     * On a managed entity, change the loaded collection in place rather than passing a new set,
     * because with orphanRemoval Hibernate rejects a flush once the set it supplied is no longer
     * referenced. This holds for every collection setter below; for trasa, the passed SortedSet's
     * own ordering applies while it is in memory.
     */
    public void setTrasa(final SortedSet<BusinessTripRoute> trasa) {
        this.trasa = trasa;
    }

    public void setIlosci(final Set<BusinessTripQuantities> ilosci) {
        this.ilosci = ilosci;
    }

    public void setWydatki(final Set<BusinessTripSpendings> wydatki) {
        this.wydatki = wydatki;
    }

    public void setVariables(final Set<BusinessTripActivityVariableValue> variables) {
        this.variables = variables;
    }

    public void setAdvances(final Set<BusinessTripAdvance> advances) {
        this.advances = advances;
    }

    /**
     * Stores the total as is, with no check against the sum of wydatki.
     */
    public void setSuma_wydatki(final Double suma_wydatki) {
        this.suma_wydatki = suma_wydatki;
    }
}
