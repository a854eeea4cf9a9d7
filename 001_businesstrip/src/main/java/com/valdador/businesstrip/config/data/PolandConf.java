/*
 * Holds four optional Double settings with plain getters and setters, and lets one instance be
 * layered over another through overWrite. A null field means the value was not given, which is
 * what lets overWrite tell a missing entry from one that is set.
 */
package com.valdador.businesstrip.config.data;

public class PolandConf {

    private Double dieta;
    private Double ryczalt_nocleg;
    private Double ryczalt_komunikacja_miejska;
    private Double wysokosc_diety_gdy_pracodawca_zapewnil_posilek;

    public Double getDieta() {
        return dieta;
    }

    public void setDieta(Double dieta) {
        this.dieta = dieta;
    }

    public Double getRyczalt_nocleg() {
        return ryczalt_nocleg;
    }

    public void setRyczalt_nocleg(Double ryczalt_nocleg) {
        this.ryczalt_nocleg = ryczalt_nocleg;
    }

    public Double getRyczalt_komunikacja_miejska() {
        return ryczalt_komunikacja_miejska;
    }

    public void setRyczalt_komunikacja_miejska(Double ryczalt_komunikacja_miejska) {
        this.ryczalt_komunikacja_miejska = ryczalt_komunikacja_miejska;
    }

    public Double getWysokosc_diety_gdy_pracodawca_zapewnil_posilek() {
        return wysokosc_diety_gdy_pracodawca_zapewnil_posilek;
    }

    public void setWysokosc_diety_gdy_pracodawca_zapewnil_posilek(Double wysokosc_diety_gdy_pracodawca_zapewnil_posilek) {
        this.wysokosc_diety_gdy_pracodawca_zapewnil_posilek = wysokosc_diety_gdy_pracodawca_zapewnil_posilek;
    }
    
    /**
     * Copies only the non-null fields of kraj onto this instance, so a partial instance overrides
     * just the values it sets and the rest keep their current values. A null argument leaves
     * everything unchanged, and zero counts as set, so it does override.
     */
    public void overWrite(PolandConf kraj) {
        if (kraj == null) {
            return;
        }
        if (kraj.getDieta() != null) {
            this.dieta = kraj.getDieta();
        }
        if (kraj.getRyczalt_nocleg() != null) {
            this.ryczalt_nocleg = kraj.getRyczalt_nocleg();
        }
        if (kraj.getRyczalt_komunikacja_miejska() != null) {
            this.ryczalt_komunikacja_miejska = kraj.getRyczalt_komunikacja_miejska();
        }
        if (kraj.getWysokosc_diety_gdy_pracodawca_zapewnil_posilek() != null) {
            this.wysokosc_diety_gdy_pracodawca_zapewnil_posilek = kraj.getWysokosc_diety_gdy_pracodawca_zapewnil_posilek();
        }
    }

}
