/*
 * Maps one row of table roz_del to an entity keyed by the string nr_delegacji. The entity holds
 * text fields, dates kept as text and numeric fields, plus three child collections: trasa, ilosci
 * and wydatki. The entity owns each link: its @JoinColumn mappings write the nr_delegacji foreign
 * key into the child tables, while the children's back references are read-only. Every child
 * collection cascades all operations, loads eagerly with the parent and removes orphans, so saving
 * or deleting a trip saves or deletes its children in the same flush. No method here computes
 * anything; values are only set and read.
 */
package com.valdador.businesstrip;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;

@Entity
@Table(name = "roz_del")
public class BusinessTrip {

	/**
	 * The key has no generator, so the caller must set nr_delegacji before persisting. Two trips
	 * with the same value collide on the primary key, and that value becomes the foreign key in
	 * all three child tables.
	 */
	@Id
	private String nr_delegacji;
	
	/**
	 * The length values set column sizes when the schema is generated from these mappings; they do
	 * not trim or check values in Java.
	 */
	@Column(length = 1024)
	private String imie_nazwisko;
	
	@Column(length = 2048)
	private String cel_delegacji;
	
	/**
	 * Dates are kept as text, not date types, so nothing here parses them or checks their range,
	 * and any ordering of them is by string.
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
	 * Numeric fields use wrapper types, so an unset value stays null in the column instead of
	 * being stored as zero.
	 */
	@Column
	private Double pojemnosc_silnika;
	
	@Column
	private Double stawka_za_1_km;
	
	/**
	 * Hours and minutes are stored separately as given; nothing in this class keeps them
	 * consistent with each other or with the text dates.
	 */
	@Column
	private Integer godziny_w_delegacji;
	
	@Column
	private Long minuty_w_delegacji;
	
	@Column
	private Double kilometrowka;
	
	@Column(length = 2048)
	private String uwagi;
	
	@Column
	private Boolean daty_zgodne_z_wnioskiem;
	
	@Column
	private Double dieta_kraj;
	
	@Column
	private Double ryczalt_srodki_miejskie_kraj;
	
	@Column
	private Double ryczalt_noclegi_kraj;
	
	@Column
	private Double dieta_zagranica;
	
	@Column
	private Double ryczalt_srodki_miejskie_zagranica;
	
	@Column
	private Double ryczalt_noclegi_zagranica;
	
	@Column
	private Double ryczalt_za_przejazdy_do_z_dworca;
	
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@JoinColumn(name = "nr_delegacji")
	@Sort( type = SortType.NATURAL)
	private SortedSet<BusinessTripRoute> trasa = new TreeSet<BusinessTripRoute>();
	
	/**
	 * Quantity rows are loaded into a HashSet, so their iteration order is not defined and must
	 * not be relied on.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@JoinColumn(name = "nr_delegacji")
	private Set<BusinessTripQuantities> ilosci = new HashSet<BusinessTripQuantities>();
	
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@JoinColumn(name = "nr_delegacji")
	@OrderBy(value = "id ASC")
	private Set<BusinessTripSpendings> wydatki = new LinkedHashSet<BusinessTripSpendings>();
	
	/**
	 * The total is stored as given; nothing here recomputes it from wydatki, so a caller that
	 * changes the spendings must update it too.
	 */
	@Column
	private Double suma_wydatki;

	public String getNr_delegacji() {
		return nr_delegacji;
	}

	public String getImie_nazwisko() {
		return imie_nazwisko;
	}

	public String getCel_delegacji() {
		return cel_delegacji;
	}

	public String getData_odjazdu() {
		return data_odjazdu;
	}

	public String getData_powrotu() {
		return data_powrotu;
	}

	public String getMiasto_docelowe() {
		return miasto_docelowe;
	}

	public String getData_wydania_zaliczki() {
		return data_wydania_zaliczki;
	}

	public String getSrodek_transportu() {
		return srodek_transportu;
	}

	public String getKraje_docelowe() {
		return kraje_docelowe;
	}

	public String getTyp_delegacji() {
		return typ_delegacji;
	}

	public String getKoszty_paliwa() {
		return koszty_paliwa;
	}

	public String getSr_lokomocji() {
		return sr_lokomocji;
	}

	public String getMarka_pojazdu() {
		return marka_pojazdu;
	}

	public String getNr_rejestracyjny() {
		return nr_rejestracyjny;
	}

	public String getAdres_uzytkownika_pojazdu() {
		return adres_uzytkownika_pojazdu;
	}

	public Double getPojemnosc_silnika() {
		return pojemnosc_silnika;
	}

	public Double getStawka_za_1_km() {
		return stawka_za_1_km;
	}

	public Integer getGodziny_w_delegacji() {
		return godziny_w_delegacji;
	}

	public Long getMinuty_w_delegacji() {
		return minuty_w_delegacji;
	}

	public Double getKilometrowka() {
		return kilometrowka;
	}

	public String getUwagi() {
		return uwagi;
	}

	public Boolean getDaty_zgodne_z_wnioskiem() {
		return daty_zgodne_z_wnioskiem;
	}

	public Double getDieta_kraj() {
		return dieta_kraj;
	}

	public Double getRyczalt_srodki_miejskie_kraj() {
		return ryczalt_srodki_miejskie_kraj;
	}

	public Double getRyczalt_noclegi_kraj() {
		return ryczalt_noclegi_kraj;
	}

	public Double getDieta_zagranica() {
		return dieta_zagranica;
	}

	public Double getRyczalt_srodki_miejskie_zagranica() {
		return ryczalt_srodki_miejskie_zagranica;
	}

	public Double getRyczalt_noclegi_zagranica() {
		return ryczalt_noclegi_zagranica;
	}

	public Double getRyczalt_za_przejazdy_do_z_dworca() {
		return ryczalt_za_przejazdy_do_z_dworca;
	}

	/**
	 * Returns the live set, so adding or removing routes through it changes what is saved. Because
	 * of orphanRemoval, a route removed from the set is deleted on flush.
	 */
	public SortedSet<BusinessTripRoute> getTrasa() {
		return trasa;
	}

	public Set<BusinessTripQuantities> getIlosci() {
		return ilosci;
	}

	public Set<BusinessTripSpendings> getWydatki() {
		return wydatki;
	}

	public Double getSuma_wydatki() {
		return suma_wydatki;
	}

	public void setNr_delegacji(String nr_delegacji) {
		this.nr_delegacji = nr_delegacji;
	}

	public void setImie_nazwisko(String imie_nazwisko) {
		this.imie_nazwisko = imie_nazwisko;
	}

	public void setCel_delegacji(String cel_delegacji) {
		this.cel_delegacji = cel_delegacji;
	}

	public void setData_odjazdu(String data_odjazdu) {
		this.data_odjazdu = data_odjazdu;
	}

	public void setData_powrotu(String data_powrotu) {
		this.data_powrotu = data_powrotu;
	}

	public void setMiasto_docelowe(String miasto_docelowe) {
		this.miasto_docelowe = miasto_docelowe;
	}

	public void setData_wydania_zaliczki(String data_wydania_zaliczki) {
		this.data_wydania_zaliczki = data_wydania_zaliczki;
	}

	public void setSrodek_transportu(String srodek_transportu) {
		this.srodek_transportu = srodek_transportu;
	}

	public void setKraje_docelowe(String kraje_docelowe) {
		this.kraje_docelowe = kraje_docelowe;
	}

	public void setTyp_delegacji(String typ_delegacji) {
		this.typ_delegacji = typ_delegacji;
	}

	public void setKoszty_paliwa(String koszty_paliwa) {
		this.koszty_paliwa = koszty_paliwa;
	}

	public void setSr_lokomocji(String sr_lokomocji) {
		this.sr_lokomocji = sr_lokomocji;
	}

	public void setMarka_pojazdu(String marka_pojazdu) {
		this.marka_pojazdu = marka_pojazdu;
	}

	public void setNr_rejestracyjny(String nr_rejestracyjny) {
		this.nr_rejestracyjny = nr_rejestracyjny;
	}

	public void setAdres_uzytkownika_pojazdu(String adres_uzytkownika_pojazdu) {
		this.adres_uzytkownika_pojazdu = adres_uzytkownika_pojazdu;
	}

	public void setPojemnosc_silnika(Double pojemnosc_silnika) {
		this.pojemnosc_silnika = pojemnosc_silnika;
	}

	public void setStawka_za_1_km(Double stawka_za_1_km) {
		this.stawka_za_1_km = stawka_za_1_km;
	}

	public void setGodziny_w_delegacji(Integer godziny_w_delegacji) {
		this.godziny_w_delegacji = godziny_w_delegacji;
	}

	public void setMinuty_w_delegacji(Long minuty_w_delegacji) {
		this.minuty_w_delegacji = minuty_w_delegacji;
	}

	public void setKilometrowka(Double kilometrowka) {
		this.kilometrowka = kilometrowka;
	}

	public void setUwagi(String uwagi) {
		this.uwagi = uwagi;
	}

	public void setDaty_zgodne_z_wnioskiem(Boolean daty_zgodne_z_wnioskiem) {
		this.daty_zgodne_z_wnioskiem = daty_zgodne_z_wnioskiem;
	}

	public void setDieta_kraj(Double dieta_kraj) {
		this.dieta_kraj = dieta_kraj;
	}

	public void setRyczalt_srodki_miejskie_kraj(Double ryczalt_srodki_miejskie_kraj) {
		this.ryczalt_srodki_miejskie_kraj = ryczalt_srodki_miejskie_kraj;
	}

	public void setRyczalt_noclegi_kraj(Double ryczalt_noclegi_kraj) {
		this.ryczalt_noclegi_kraj = ryczalt_noclegi_kraj;
	}

	public void setDieta_zagranica(Double dieta_zagranica) {
		this.dieta_zagranica = dieta_zagranica;
	}

	public void setRyczalt_srodki_miejskie_zagranica(Double ryczalt_srodki_miejskie_zagranica) {
		this.ryczalt_srodki_miejskie_zagranica = ryczalt_srodki_miejskie_zagranica;
	}

	public void setRyczalt_noclegi_zagranica(Double ryczalt_noclegi_zagranica) {
		this.ryczalt_noclegi_zagranica = ryczalt_noclegi_zagranica;
	}

	public void setRyczalt_za_przejazdy_do_z_dworca(Double ryczalt_za_przejazdy_do_z_dworca) {
		this.ryczalt_za_przejazdy_do_z_dworca = ryczalt_za_przejazdy_do_z_dworca;
	}

	/**
	 * Hibernate tracks the collection instance it loaded. On a managed trip, dropping that
	 * instance for a new one on an orphanRemoval mapping makes Hibernate report an error at flush,
	 * so changing the contents through the getter is the usual way to edit a collection.
	 */
	public void setTrasa(SortedSet<BusinessTripRoute> trasa) {
		this.trasa = trasa;
	}

	public void setIlosci(Set<BusinessTripQuantities> ilosci) {
		this.ilosci = ilosci;
	}

	public void setWydatki(Set<BusinessTripSpendings> wydatki) {
		this.wydatki = wydatki;
	}

	public void setSuma_wydatki(Double suma_wydatki) {
		this.suma_wydatki = suma_wydatki;
	}

}
