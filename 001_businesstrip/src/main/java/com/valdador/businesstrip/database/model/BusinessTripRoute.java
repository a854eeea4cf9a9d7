/*
 * Maps one row of table roz_del_trasa to an object made of text columns of bounded length, a
 * Double column and an Integer lp that orders the rows, with plain accessors for each. Instances
 * sort by lp through compareTo, so a list of them can be put in lp order with Collections.sort. As
 * in the other entities, the id comes from a sequence and the provider accesses fields directly.
 * The nr_delegacji link to BusinessTrip is read-only from this side.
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

import java.io.Serializable;

import org.hibernate.annotations.Index;

/**
 * Class for declaring entity for business trips routes table in database
 */
@Entity
@Table(name = "roz_del_trasa")
@SequenceGenerator(name = "id", sequenceName = "roz_del_trasa_seq")
public class BusinessTripRoute implements Serializable, Comparable<BusinessTripRoute> {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after recompilation, as long as
	 * the fields stay compatible. Changing it makes previously serialized objects fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id")
	private Long id;

	/**
	 * This is the only value compareTo uses, so it must be non-null on any instance that is
	 * sorted.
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

	@Column
	private Double km;

	@Column(length = 100)
	private String data_przekroczenia_granicy;

	@Column(length = 100)
	private String godzina_przekroczenia_granicy;

	/**
	 * This is a read-only link to the owning trip: the provider loads it from nr_delegacji but
	 * writes nothing through it. Hibernate creates index idxRoutes on that column when it
	 * generates the schema.
	 */
	@ManyToOne
	@JoinColumn(name = "nr_delegacji", insertable = false, updatable = false)	
	@Index(name = "idxRoutes")
	private BusinessTrip db_roz_del;

	/**
	 * Returns the difference of the two lp values, which is negative when this route comes first.
	 * For example, lp 2 against lp 5 gives -3, so sorting yields ascending lp. Equal lp gives 0,
	 * so a TreeSet or TreeMap treats two routes with the same lp as one. A null lp on either side
	 * throws NullPointerException while unboxing.
	 */
	@Override
	public int compareTo(
			BusinessTripRoute o) {
		return (this.lp.intValue() - o.lp.intValue());
	}

	public Integer getLp() {
		return lp;
	}

	public void setLp(final Integer lp) {
		this.lp = lp;
	}

	public String getWyjazd_kraj() {
		return wyjazd_kraj;
	}

	public void setWyjazd_kraj(final String wyjazd_kraj) {
		this.wyjazd_kraj = wyjazd_kraj;
	}

	public String getWyjazd_miejscowosc() {
		return wyjazd_miejscowosc;
	}

	public void setWyjazd_miejscowosc(final String wyjazd_miejscowosc) {
		this.wyjazd_miejscowosc = wyjazd_miejscowosc;
	}

	public String getWyjazd_data() {
		return wyjazd_data;
	}

	public void setWyjazd_data(final String wyjazd_data) {
		this.wyjazd_data = wyjazd_data;
	}

	public String getWyjazd_godzina() {
		return wyjazd_godzina;
	}

	public void setWyjazd_godzina(final String wyjazd_godzina) {
		this.wyjazd_godzina = wyjazd_godzina;
	}

	public String getPrzyjazd_kraj() {
		return przyjazd_kraj;
	}

	public void setPrzyjazd_kraj(final String przyjazd_kraj) {
		this.przyjazd_kraj = przyjazd_kraj;
	}

	public String getPrzyjazd_miejscowosc() {
		return przyjazd_miejscowosc;
	}

	public void setPrzyjazd_miejscowosc(final String przyjazd_miejscowosc) {
		this.przyjazd_miejscowosc = przyjazd_miejscowosc;
	}

	public String getPrzyjazd_data() {
		return przyjazd_data;
	}

	public void setPrzyjazd_data(final String przyjazd_data) {
		this.przyjazd_data = przyjazd_data;
	}

	public String getPrzyjazd_godzina() {
		return przyjazd_godzina;
	}

	public void setPrzyjazd_godzina(final String przyjazd_godzina) {
		this.przyjazd_godzina = przyjazd_godzina;
	}

	public String getSrodek_transportu() {
		return srodek_transportu;
	}

	public void setSrodek_transportu(final String srodek_transportu) {
		this.srodek_transportu = srodek_transportu;
	}

	public Double getKm() {
		return km;
	}

	public void setKm(final Double km) {
		this.km = km;
	}

	public String getData_przekroczenia_granicy() {
		return data_przekroczenia_granicy;
	}

	public void setData_przekroczenia_granicy(
			final String data_przekroczenia_granicy) {
		this.data_przekroczenia_granicy = data_przekroczenia_granicy;
	}

	public String getGodzina_przekroczenia_granicy() {
		return godzina_przekroczenia_granicy;
	}

	public void setGodzina_przekroczenia_granicy(
			final String godzina_przekroczenia_granicy) {
		this.godzina_przekroczenia_granicy = godzina_przekroczenia_granicy;
	}
}
