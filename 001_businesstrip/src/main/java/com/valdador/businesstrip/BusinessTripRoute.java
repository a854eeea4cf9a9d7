/*
 * Maps one leg of a trip's route in table roz_del_trasa. Each leg holds wyjazd_ and przyjazd_
 * groups of country, place, date and time as text, a srodek_transportu, a km distance and a
 * border-crossing date and time. Legs are ordered by their lp number through compareTo, which
 * keeps the parent's trasa set sorted. The foreign key to the trip is written only through that
 * parent collection.
 */
package com.valdador.businesstrip;

import java.io.Serializable;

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
@Table(name = "roz_del_trasa")
@SequenceGenerator(name = "id", sequenceName = "roz_del_trasa_seq")
public class BusinessTripRoute implements Serializable, Comparable<BusinessTripRoute>{
	
	/**
	 * A fixed serialVersionUID keeps serialized forms compatible as long as it is left unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The id is null until persist, when it is drawn from sequence roz_del_trasa_seq.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO, generator="id")
	private Long id;
	
	/**
	 * lp is the only sort key. It must be non-null before a route enters a TreeSet, and two routes
	 * with equal lp count as one entry there.
	 */
	@Column
	private Integer lp;
	
	@Column(length = 300)
	private String wyjazd_kraj;
	
	@Column(length = 1024)
	private String wyjazd_miejscowosc;
	
	@Column(length = 100)
	private String wyjazd_data;
	
	@Column(length = 100)
	private String wyjazd_godzina;
	
	@Column(length = 300)
	private String przyjazd_kraj;
	
	@Column(length = 1024)
	private String przyjazd_miejscowosc;
	
	@Column(length = 100)
	private String przyjazd_data;
	
	@Column(length = 100)
	private String przyjazd_godzina;
	
	@Column(length = 100)
	private String srodek_transportu;
	
	/**
	 * Distance is a nullable Double stored as given; nothing here sums the legs.
	 */
	@Column
	private Double km;
	
	@Column(length = 100)
	private String data_przekroczenia_granicy;
	
	@Column(length = 100)
	private String godzina_przekroczenia_granicy;
	
	@ManyToOne
	@JoinColumn(name = "nr_delegacji", insertable = false, updatable = false)
	@Index(name = "idxRoutes")
	private BusinessTrip db_roz_del;

	/**
	 * Returns this lp minus the other lp. For lp 3 against lp 1 the result is 2, which is
	 * positive, so lp 3 sorts after lp 1; equal lp gives 0. Both values are unboxed, so a null lp
	 * on either side throws NullPointerException. The id is never consulted.
	 */
	@Override
	public int compareTo(BusinessTripRoute o) {
		return lp - o.lp;
	}
	
	public Integer getLp() {
		return lp;
	}

	public void setLp(Integer lp) {
		this.lp = lp;
	}

	public String getWyjazd_kraj() {
		return wyjazd_kraj;
	}

	public void setWyjazd_kraj(String wyjazd_kraj) {
		this.wyjazd_kraj = wyjazd_kraj;
	}

	public String getWyjazd_miejscowosc() {
		return wyjazd_miejscowosc;
	}

	public void setWyjazd_miejscowosc(String wyjazd_miejscowosc) {
		this.wyjazd_miejscowosc = wyjazd_miejscowosc;
	}

	public String getWyjazd_data() {
		return wyjazd_data;
	}

	public void setWyjazd_data(String wyjazd_data) {
		this.wyjazd_data = wyjazd_data;
	}

	public String getWyjazd_godzina() {
		return wyjazd_godzina;
	}

	public void setWyjazd_godzina(String wyjazd_godzina) {
		this.wyjazd_godzina = wyjazd_godzina;
	}

	public String getPrzyjazd_kraj() {
		return przyjazd_kraj;
	}

	public void setPrzyjazd_kraj(String przyjazd_kraj) {
		this.przyjazd_kraj = przyjazd_kraj;
	}

	public String getPrzyjazd_miejscowosc() {
		return przyjazd_miejscowosc;
	}

	public void setPrzyjazd_miejscowosc(String przyjazd_miejscowosc) {
		this.przyjazd_miejscowosc = przyjazd_miejscowosc;
	}

	public String getPrzyjazd_data() {
		return przyjazd_data;
	}

	public void setPrzyjazd_data(String przyjazd_data) {
		this.przyjazd_data = przyjazd_data;
	}

	public String getPrzyjazd_godzina() {
		return przyjazd_godzina;
	}

	public void setPrzyjazd_godzina(String przyjazd_godzina) {
		this.przyjazd_godzina = przyjazd_godzina;
	}

	public String getSrodek_transportu() {
		return srodek_transportu;
	}

	public void setSrodek_transportu(String srodek_transportu) {
		this.srodek_transportu = srodek_transportu;
	}

	public Double getKm() {
		return km;
	}

	public void setKm(Double km) {
		this.km = km;
	}

	public String getData_przekroczenia_granicy() {
		return data_przekroczenia_granicy;
	}

	public void setData_przekroczenia_granicy(String data_przekroczenia_granicy) {
		this.data_przekroczenia_granicy = data_przekroczenia_granicy;
	}

	public String getGodzina_przekroczenia_granicy() {
		return godzina_przekroczenia_granicy;
	}

	public void setGodzina_przekroczenia_granicy(String godzina_przekroczenia_granicy) {
		this.godzina_przekroczenia_granicy = godzina_przekroczenia_granicy;
	}
}
