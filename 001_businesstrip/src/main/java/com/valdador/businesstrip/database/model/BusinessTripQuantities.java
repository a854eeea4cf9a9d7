/*
 * Maps one row of table roz_del_ilosci to an object of Integer, Double, Long and String columns,
 * each with a plain getter and setter. Because @Id sits on a field, the persistence provider reads
 * and writes the fields directly, so only application code uses the accessors. Each row points to
 * its BusinessTrip through the nr_delegacji column, but that link is read-only from this side. The
 * primary key comes from a database sequence when the entity is first persisted.
 */
package com.valdador.businesstrip.database.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * Class for declaring entity for business trips quantities table in database
 */
@Entity
@Table(name = "roz_del_ilosci")
@SequenceGenerator(name = "id", sequenceName = "roz_del_ilosci_seq")
public class BusinessTripQuantities {
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id")
	private Long id;

	@Column
	private Integer niezapewnione_doby_komunikacji_miejskiej;

	@Column
	private Integer niezapewnione_noclegi;

	/**
	 * An annotation on a declaration with several variables applies to each of them, so this line
	 * maps three separate Integer columns. Wrapper types let each column hold null when no value
	 * is stored.
	 */
	@Column
	private Integer zapewnione_sniadania, zapewnione_obiady, zapewnione_kolacje;

	@Column
	private Double niezapewnione_przejazdy_do_z_dworca;

	/**
	 * With no length given, JPA's default of 255 characters applies to this column when the schema
	 * is generated.
	 */
	@Column
	private String calodobowe_wyzywienie;

	@Column(length = 400)
	private String kraj;

	@Column(length = 100)
	private String waluta;

	@Column
	private Double kurs_walutowy;

	/**
	 * The rate date is kept as text, so any ordering or comparison done in the database is by
	 * characters, not by date.
	 */
	@Column(length = 100)
	private String data_kursu;

	@Column
	private Long minuty_w_delegacji;

	@Column
	private Double stawka_diety, ilosc_diet;

	/**
	 * The explicit name ties the column to this annotation rather than to the field, so this field
	 * and the next can be renamed in Java without changing the table. Columns without a name take
	 * theirs from the field through the provider's naming strategy.
	 */
	@Column(name = "dieta_pelna_w_walucie")
	private Double tripFullReward;

	@Column(name = "dieta_potracenia_w_walucie")
	private Double tripRewardDeductions;

	/**
	 * These are six independent Double columns that share one annotation, like the three Integer
	 * columns above.
	 */
	@Column
	private Double dieta_w_walucie_kraju, ilosc_diet_bez_rycz, dieta_w_walucie_kraju_bez_rycz,
			ryczalt_noclegi, ryczalt_doby_kom_miejskiej, ryczalt_przejazdy_do_z_dworca;

	@ManyToOne
	@JoinColumn(name = "nr_delegacji", insertable = false, updatable = false)
	@Index(name = "idxQuantities")
	private BusinessTrip db_roz_del;

	/**
	 * Like every accessor in this class, this pair only moves the value in and out of the field,
	 * and null passes through unchanged. The provider does not call these methods when it loads or
	 * saves the entity.
	 */
	public Integer getNiezapewnione_doby_komunikacji_miejskiej() {
		return niezapewnione_doby_komunikacji_miejskiej;
	}

	public void setNiezapewnione_doby_komunikacji_miejskiej(
			final Integer niezapewnione_doby_komunikacji_miejskiej) {
		this.niezapewnione_doby_komunikacji_miejskiej = niezapewnione_doby_komunikacji_miejskiej;
	}

	public Integer getNiezapewnione_noclegi() {
		return niezapewnione_noclegi;
	}

	public void setNiezapewnione_noclegi(final Integer niezapewnione_noclegi) {
		this.niezapewnione_noclegi = niezapewnione_noclegi;
	}

	public Integer getZapewnione_sniadania() {
		return zapewnione_sniadania;
	}

	public void setZapewnione_sniadania(final Integer zapewnione_sniadania) {
		this.zapewnione_sniadania = zapewnione_sniadania;
	}

	public Integer getZapewnione_obiady() {
		return zapewnione_obiady;
	}

	public void setZapewnione_obiady(final Integer zapewnione_obiady) {
		this.zapewnione_obiady = zapewnione_obiady;
	}

	public Integer getZapewnione_kolacje() {
		return zapewnione_kolacje;
	}

	public void setZapewnione_kolacje(final Integer zapewnione_kolacje) {
		this.zapewnione_kolacje = zapewnione_kolacje;
	}

	public Double getNiezapewnione_przejazdy_do_z_dworca() {
		return niezapewnione_przejazdy_do_z_dworca;
	}

	public void setNiezapewnione_przejazdy_do_z_dworca(
			final Double niezapewnione_przejazdy_do_z_dworca) {
		this.niezapewnione_przejazdy_do_z_dworca = niezapewnione_przejazdy_do_z_dworca;
	}

	public String getCalodobowe_wyzywienie() {
		return calodobowe_wyzywienie;
	}

	public void setCalodobowe_wyzywienie(final String calodobowe_wyzywienie) {
		this.calodobowe_wyzywienie = calodobowe_wyzywienie;
	}

	public String getKraj() {
		return kraj;
	}

	public void setKraj(final String kraj) {
		this.kraj = kraj;
	}

	public String getWaluta() {
		return waluta;
	}

	public void setWaluta(final String waluta) {
		this.waluta = waluta;
	}

	public Double getKurs_walutowy() {
		return kurs_walutowy;
	}

	public void setKurs_walutowy(final Double kurs_walutowy) {
		this.kurs_walutowy = kurs_walutowy;
	}

	public String getData_kursu() {
		return data_kursu;
	}

	public void setData_kursu(final String data_kursu) {
		this.data_kursu = data_kursu;
	}

	public Long getMinuty_w_delegacji() {
		return minuty_w_delegacji;
	}

	public void setMinuty_w_delegacji(final Long minuty_w_delegacji) {
		this.minuty_w_delegacji = minuty_w_delegacji;
	}

	public Double getStawka_diety() {
		return stawka_diety;
	}

	public void setStawka_diety(final Double stawka_diety) {
		this.stawka_diety = stawka_diety;
	}

	public Double getIlosc_diet() {
		return ilosc_diet;
	}

	public void setIlosc_diet(final Double ilosc_diet) {
		this.ilosc_diet = ilosc_diet;
	}

	public Double getTripFullReward() {
		return tripFullReward;
	}

	public void setTripFullReward(final Double tripFullReward) {
		this.tripFullReward = tripFullReward;
	}

	public Double getTripRewardDeductions() {
		return tripRewardDeductions;
	}

	public void setTripRewardDeductions(final Double tripRewardDeductions) {
		this.tripRewardDeductions = tripRewardDeductions;
	}

	public Double getDieta_w_walucie_kraju() {
		return dieta_w_walucie_kraju;
	}

	public void setDieta_w_walucie_kraju(final Double dieta_w_walucie_kraju) {
		this.dieta_w_walucie_kraju = dieta_w_walucie_kraju;
	}

	public Double getIlosc_diet_bez_rycz() {
		return ilosc_diet_bez_rycz;
	}

	public void setIlosc_diet_bez_rycz(final Double ilosc_diet_bez_rycz) {
		this.ilosc_diet_bez_rycz = ilosc_diet_bez_rycz;
	}

	public Double getDieta_w_walucie_kraju_bez_rycz() {
		return dieta_w_walucie_kraju_bez_rycz;
	}

	public void setDieta_w_walucie_kraju_bez_rycz(
			final Double dieta_w_walucie_kraju_bez_rycz) {
		this.dieta_w_walucie_kraju_bez_rycz = dieta_w_walucie_kraju_bez_rycz;
	}

	public Double getRyczalt_noclegi() {
		return ryczalt_noclegi;
	}

	public void setRyczalt_noclegi(final Double ryczalt_noclegi) {
		this.ryczalt_noclegi = ryczalt_noclegi;
	}

	public Double getRyczalt_doby_kom_miejskiej() {
		return ryczalt_doby_kom_miejskiej;
	}

	public void setRyczalt_doby_kom_miejskiej(
			final Double ryczalt_doby_kom_miejskiej) {
		this.ryczalt_doby_kom_miejskiej = ryczalt_doby_kom_miejskiej;
	}

	public Double getRyczalt_przejazdy_do_z_dworca() {
		return ryczalt_przejazdy_do_z_dworca;
	}

	public void setRyczalt_przejazdy_do_z_dworca(
			final Double ryczalt_przejazdy_do_z_dworca) {
		this.ryczalt_przejazdy_do_z_dworca = ryczalt_przejazdy_do_z_dworca;
	}
}
