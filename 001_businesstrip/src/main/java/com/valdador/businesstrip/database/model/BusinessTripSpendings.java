/*
 * Maps one row of table roz_del_wydatki to an object with text and Double columns plus a Boolean
 * flag, each with a getter and setter. The row has a read-only many-to-one link to BusinessTrip
 * through nr_delegacji. Unlike the other two entities here, it exposes its id through accessors.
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
 * Class for declaring entity for business trips spendings table in database
 *
 */
@Entity
@Table(name = "roz_del_wydatki")
@SequenceGenerator(name = "id", sequenceName = "roz_del_wydatki_seq")
public class BusinessTripSpendings {
	/**
	 * The value is drawn from roz_del_wydatki_seq on persist and is null on a new instance until
	 * then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id")
	private Long id;

	@Column(length = 400)
	private String nazwa_wydatku;

	@Column
	private Double koszt;

	@Column(length = 400)
	private String waluta;

	@Column(length = 100)
	private String data;

	@Column(length = 400)
	private String rodzaj_wydatku;
	
	@Column(length = 400)
	private String paymentMethod;
	
	@Column(length = 400)
	private String documentType;
	
	@Column
	private Double koszt_pln;
	
	@Column
	private Double kurs;

	/**
	 * The initializer makes a newly constructed instance start at false instead of null. A row
	 * loaded with NULL in this column still sets the field to null, because the provider writes
	 * fields directly.
	 */
	@Column
	private Boolean rateFromDayBefore = false;
	
	@ManyToOne
	@JoinColumn(name = "nr_delegacji", insertable = false, updatable = false)	
	@Index(name = "idxSpendings")
	private BusinessTrip db_roz_del;

	public Long getId() {
		return id;
	}

	/**
	 * Writes the key that the sequence would otherwise assign on persist; the provider identifies
	 * the row by this value.
	 */
	public void setId(final Long id) {
		this.id = id;
	}

	public String getNazwa_wydatku() {
		return nazwa_wydatku;
	}

	public void setNazwa_wydatku(final String nazwa_wydatku) {
		this.nazwa_wydatku = nazwa_wydatku;
	}

	public Double getKoszt() {
		return koszt;
	}

	public void setKoszt(final Double koszt) {
		this.koszt = koszt;
	}

	public String getWaluta() {
		return waluta;
	}

	public void setWaluta(final String waluta) {
		this.waluta = waluta;
	}

	public String getData() {
		return data;
	}

	public void setData(final String data) {
		this.data = data;
	}

	public String getRodzaj_wydatku() {
		return rodzaj_wydatku;
	}

	public void setRodzaj_wydatku(final String rodzaj_wydatku) {
		this.rodzaj_wydatku = rodzaj_wydatku;
	}
	
	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(final String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}	
	
	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(final String documentType) {
		this.documentType = documentType;
	}	
	
	public Double getKoszt_pln() {
		return koszt_pln;
	}

	public void setKoszt_pln(final Double koszt_pln) {
		this.koszt_pln = koszt_pln;
	}	
	
	public Double getKurs() {
		return kurs;
	}

	public void setKurs(final Double kurs) {
		this.kurs = kurs;
	}

	/**
	 * The getter returns the wrapper, which can be null for a loaded row as noted on the field, so
	 * unboxing it into a boolean needs a null check.
	 */
	public Boolean getRateFromDayBefore() {
		return rateFromDayBefore;
	}

	public void setRateFromDayBefore(Boolean rateFromDayBefore) {
		this.rateFromDayBefore = rateFromDayBefore;
	}
}
