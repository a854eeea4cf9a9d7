/*
 * JPA entity for one spending row of a business trip, stored in table roz_del_wydatki. Name, cost,
 * currency, type, payment method, document type, koszt_pln and kurs are plain columns. No field is
 * computed from another here, and each setter only stores its value. The row reaches its
 * BusinessTrip through the nr_delegacji column.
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

@Table(name="roz_del_wydatki")
@Entity
@SequenceGenerator(name="id",sequenceName="roz_del_wydatki_seq")
public class BusinessTripSpendings {
	
	
	/**
	 * The key comes from sequence roz_del_wydatki_seq through the generator named id on the class,
	 * so a new row gets its value when persisted.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO,generator="id")
	private Long id;
	
	@Column(length=400)
	private String nazwa_wydatku ;
	
	@Column
	private Double koszt;
	
	@Column(length=400)
	private String waluta;
	
	/**
	 * Held as text of at most 100 characters, so the column enforces no date format.
	 */
	@Column(length=100)
	private String data;
	
	@Column(length=400)
	private String rodzaj_wydatku;
	
	@Column(length=400)
	private String paymentMethod;
	
	@Column(length=400)
	private String documentType;
	
	@Column
	private Double koszt_pln;
	
	@Column
	private Double kurs;

	/**
	 * With insertable and updatable false, this field only reads nr_delegacji; assigning another
	 * BusinessTrip here does not change the stored link.
	 */
	@ManyToOne
	@JoinColumn(name="nr_delegacji",insertable=false, updatable=false)
	@Index(name="idxSpendings")
	private BusinessTrip db_roz_del;
   
	
	public String getNazwa_wydatku() {
		return nazwa_wydatku;
	}
	
	public void setNazwa_wydatku(String nazwa_wydatku) {
		this.nazwa_wydatku = nazwa_wydatku;
	}
	
	public Double getKoszt() {
		return koszt;
	}
	
	public void setKoszt(Double koszt) {
		this.koszt = koszt;
	}
	
	public String getWaluta() {
		return waluta;
	}
	
	public void setWaluta(String waluta) {
		this.waluta = waluta;
	}
	
	
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getRodzaj_wydatku() {
		return rodzaj_wydatku;
	}

	public void setRodzaj_wydatku(String rodzaj_wydatku) {
		this.rodzaj_wydatku = rodzaj_wydatku;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public Double getKoszt_pln() {
		return koszt_pln;
	}

	public void setKoszt_pln(Double koszt_pln) {
		this.koszt_pln = koszt_pln;
	}

	public Double getKurs() {
		return kurs;
	}

	public void setKurs(Double kurs) {
		this.kurs = kurs;
	}
}
