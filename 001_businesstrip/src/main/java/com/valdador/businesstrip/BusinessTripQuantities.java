/*
 * Maps one row of table roz_del_ilosci, a child of a trip. The row holds Integer counts, a kraj,
 * waluta and data_kursu as text with kurs_walutowy, and several Double amounts, each stored as
 * given. The id comes from sequence roz_del_ilosci_seq on persist. The nr_delegacji foreign key is
 * written only through the parent's ilosci collection, because the back reference here is
 * read-only. Nothing in this class derives one value from another; any calculation happens in
 * callers that set these fields.
 */
package com.valdador.businesstrip;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "roz_del_ilosci")
@SequenceGenerator(name = "id", sequenceName = "roz_del_ilosci_seq")
public class BusinessTripQuantities {

	/**
	 * The id is null until the entity is persisted; GenerationType.AUTO with generator "id" draws
	 * values from the sequence declared on this class.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO, generator="id")
	private Long id;
	
	/**
	 * Counts are Integer, so an unset count stays null; the class accepts any value as given.
	 */
	@Column
	private Integer niezapewnione_doby_komunikacji_miejskiej;
	
	@Column
	private Integer niezapewnione_noclegi;
	
	@Column
	private Integer zapewnione_sniadania;
	
	@Column
	private Integer zapewnione_obiady;
	
	@Column
	private Integer zapewnione_kolacje;
	
	/**
	 * Unlike the other counts this one is a Double, so it can hold a fractional number.
	 */
	@Column
	private Double niezapewnione_przejazdy_do_z_dworca;
	
	/**
	 * Stored as free text at the default column length; the class gives it no fixed set of values.
	 */
	@Column
	private String calodobowe_wyzywienie;
	
	@Column(length = 400)
	private String kraj;
	
	@Column(length = 100)
	private String waluta;
	
	/**
	 * The rate is stored next to waluta and data_kursu as given; this class neither looks it up
	 * nor applies it to any amount.
	 */
	@Column
	private Double kurs_walutowy;
	
	@Column(length = 100)
	private String data_kursu;
	
	/**
	 * Minutes are stored per row as given, apart from the parent trip's minuty_w_delegacji;
	 * nothing here keeps the two in step.
	 */
	@Column
	private Long minuty_w_delegacji;
	
	@Column
	private Double stawka_diety;
	
	/**
	 * ilosc_diet is a Double, so it can hold a fractional count. The _bez_rycz count and amount
	 * below are stored independently of this pair.
	 */
	@Column
	private Double ilosc_diet;
	
	@Column
	private Double dieta_w_walucie_kraju;
	
	@Column
	private Double ilosc_diet_bez_rycz;
	
	@Column
	private Double dieta_w_walucie_kraju_bez_rycz;
	
	@Column
	private Double ryczalt_noclegi;
	
	@Column
	private Double ryczalt_doby_kom_miejskiej;
	
	@Column
	private Double ryczalt_przejazdy_do_z_dworca;
	
	@ManyToOne
	@JoinColumn(name = "nr_delegacji", insertable = false, updatable = false)
	@Index(name = "idxQuantities")
	private BusinessTrip db_roz_del;

	public Integer getNiezapewnione_doby_komunikacji_miejskiej() {
		return niezapewnione_doby_komunikacji_miejskiej;
	}

	public void setNiezapewnione_doby_komunikacji_miejskiej(Integer niezapewnione_doby_komunikacji_miejskiej) {
		this.niezapewnione_doby_komunikacji_miejskiej = niezapewnione_doby_komunikacji_miejskiej;
	}

	public Integer getNiezapewnione_noclegi() {
		return niezapewnione_noclegi;
	}

	public void setNiezapewnione_noclegi(Integer niezapewnione_noclegi) {
		this.niezapewnione_noclegi = niezapewnione_noclegi;
	}

	public Integer getZapewnione_sniadania() {
		return zapewnione_sniadania;
	}

	public void setZapewnione_sniadania(Integer zapewnione_sniadania) {
		this.zapewnione_sniadania = zapewnione_sniadania;
	}

	public Integer getZapewnione_obiady() {
		return zapewnione_obiady;
	}

	public void setZapewnione_obiady(Integer zapewnione_obiady) {
		this.zapewnione_obiady = zapewnione_obiady;
	}

	public Integer getZapewnione_kolacje() {
		return zapewnione_kolacje;
	}

	public void setZapewnione_kolacje(Integer zapewnione_kolacje) {
		this.zapewnione_kolacje = zapewnione_kolacje;
	}

	public Double getNiezapewnione_przejazdy_do_z_dworca() {
		return niezapewnione_przejazdy_do_z_dworca;
	}

	public void setNiezapewnione_przejazdy_do_z_dworca(Double niezapewnione_przejazdy_do_z_dworca) {
		this.niezapewnione_przejazdy_do_z_dworca = niezapewnione_przejazdy_do_z_dworca;
	}

	public String getCalodobowe_wyzywienie() {
		return calodobowe_wyzywienie;
	}

	public void setCalodobowe_wyzywienie(String calodobowe_wyzywienie) {
		this.calodobowe_wyzywienie = calodobowe_wyzywienie;
	}

	public String getKraj() {
		return kraj;
	}

	public void setKraj(String kraj) {
		this.kraj = kraj;
	}

	public String getWaluta() {
		return waluta;
	}

	public void setWaluta(String waluta) {
		this.waluta = waluta;
	}

	public Double getKurs_walutowy() {
		return kurs_walutowy;
	}

	public void setKurs_walutowy(Double kurs_walutowy) {
		this.kurs_walutowy = kurs_walutowy;
	}

	public String getData_kursu() {
		return data_kursu;
	}

	public void setData_kursu(String data_kursu) {
		this.data_kursu = data_kursu;
	}

	public Long getMinuty_w_delegacji() {
		return minuty_w_delegacji;
	}

	public void setMinuty_w_delegacji(Long minuty_w_delegacji) {
		this.minuty_w_delegacji = minuty_w_delegacji;
	}

	public Double getStawka_diety() {
		return stawka_diety;
	}

	public void setStawka_diety(Double stawka_diety) {
		this.stawka_diety = stawka_diety;
	}

	public Double getIlosc_diet() {
		return ilosc_diet;
	}

	public void setIlosc_diet(Double ilosc_diet) {
		this.ilosc_diet = ilosc_diet;
	}

	public Double getDieta_w_walucie_kraju() {
		return dieta_w_walucie_kraju;
	}

	public void setDieta_w_walucie_kraju(Double dieta_w_walucie_kraju) {
		this.dieta_w_walucie_kraju = dieta_w_walucie_kraju;
	}

	public Double getIlosc_diet_bez_rycz() {
		return ilosc_diet_bez_rycz;
	}

	public void setIlosc_diet_bez_rycz(Double ilosc_diet_bez_rycz) {
		this.ilosc_diet_bez_rycz = ilosc_diet_bez_rycz;
	}

	public Double getDieta_w_walucie_kraju_bez_rycz() {
		return dieta_w_walucie_kraju_bez_rycz;
	}

	public void setDieta_w_walucie_kraju_bez_rycz(Double dieta_w_walucie_kraju_bez_rycz) {
		this.dieta_w_walucie_kraju_bez_rycz = dieta_w_walucie_kraju_bez_rycz;
	}

	public Double getRyczalt_noclegi() {
		return ryczalt_noclegi;
	}

	public void setRyczalt_noclegi(Double ryczalt_noclegi) {
		this.ryczalt_noclegi = ryczalt_noclegi;
	}

	public Double getRyczalt_doby_kom_miejskiej() {
		return ryczalt_doby_kom_miejskiej;
	}

	public void setRyczalt_doby_kom_miejskiej(Double ryczalt_doby_kom_miejskiej) {
		this.ryczalt_doby_kom_miejskiej = ryczalt_doby_kom_miejskiej;
	}

	public Double getRyczalt_przejazdy_do_z_dworca() {
		return ryczalt_przejazdy_do_z_dworca;
	}

	public void setRyczalt_przejazdy_do_z_dworca(Double ryczalt_przejazdy_do_z_dworca) {
		this.ryczalt_przejazdy_do_z_dworca = ryczalt_przejazdy_do_z_dworca;
	}
	
}
