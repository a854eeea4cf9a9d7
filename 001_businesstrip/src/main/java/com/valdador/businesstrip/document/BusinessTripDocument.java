/*
 * JPA entity mapped to table roz_del_dokument, keyed by nr_delegacji, with Lombok-generated
 * getters and setters.
 */
package com.valdador.businesstrip.document;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "roz_del_dokument")
@Getter @Setter
public class BusinessTripDocument {

    /**
     * No generator is declared, so the key must be set before saving.
     */
    @Id
    private String nr_delegacji;

    @Column(length = 1024)
    private String doc_id_podsumowanie;

    @Column(length = 1024)
    private String doc_id_karta_ewidencji;
}
