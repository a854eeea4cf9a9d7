/*
 * Holds one advance of a trip in table roz_del_zaliczki; amount, currency, plnAmount and exchange
 * are stored exactly as set, and nothing here converts one into another.
 */
package com.valdador.businesstrip.database.model;

import com.fasterxml.jackson.annotation.JsonBackReference;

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

@Entity
@Table(name = "roz_del_zaliczki")
@SequenceGenerator(name = "id", sequenceName = "roz_del_zaliczki_seq")
public class BusinessTripAdvance {
    /**
     * Generated from sequence roz_del_zaliczki_seq, so it is null until the row is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "id")
    private Long id;

    /**
     * Read-only link to the parent: the column is written through BusinessTrip.advances, and
     * Jackson omits this field from JSON output.
     */
    @ManyToOne
    @JoinColumn(name = "nr_delegacji", insertable = false, updatable = false)
    @JsonBackReference
    @Index(name = "idxAdvances")
    private BusinessTrip db_roz_del;

    @Column private Double amount;

    @Column private String currency;

    @Column private Double plnAmount;

    /**
     * Package-private, unlike the other fields, so code in this package can set it without
     * setExchange.
     */
    @Column Double exchange;

    public Long getId() {
        return this.id;
    }

    public BusinessTrip getDb_roz_del() {
        return this.db_roz_del;
    }

    public Double getAmount() {
        return this.amount;
    }

    public String getCurrency() {
        return this.currency;
    }

    public Double getPlnAmount() {
        return this.plnAmount;
    }

    public Double getExchange() {
        return this.exchange;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setDb_roz_del(final BusinessTrip db_roz_del) {
        this.db_roz_del = db_roz_del;
    }

    public void setAmount(final Double amount) {
        this.amount = amount;
    }

    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    public void setPlnAmount(final Double plnAmount) {
        this.plnAmount = plnAmount;
    }

    public void setExchange(final Double exchange) {
        this.exchange = exchange;
    }
}
