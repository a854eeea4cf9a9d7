/*
 * Holds seven nullable numeric settings, four Double and three Integer, with plain getters and
 * setters, and lets one instance be layered over another. overWrite copies each non-null field of
 * the given instance into this one and keeps the current value wherever the given field is null. A
 * partial instance can therefore override only the fields it sets. Boxed types are used so that
 * null can stand for a field that is not set, which a primitive could not express.
 */
package com.valdador.businesstrip.config.data;

public class DomesticConf {
    /**
     * No field has a default, so a new instance is all null until set or overwritten.
     */
    private Double dieta;
    private Double ryczalt_nocleg;
    private Double ryczalt_komunikacja_miejska;
    private Double wysokosc_diety_gdy_pracodawca_zapewnil_posilek;
    private Integer procentowe_zmniejszenie_diety_za_zapewnione_sniadanie;
    private Integer procentowe_zmniejszenie_diety_za_zapewniony_obiad;
    private Integer procentowe_zmniejszenie_diety_za_zapewniona_kolacje;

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

    public Integer getProcentowe_zmniejszenie_diety_za_zapewnione_sniadanie() {
        return procentowe_zmniejszenie_diety_za_zapewnione_sniadanie;
    }

    public void setProcentowe_zmniejszenie_diety_za_zapewnione_sniadanie(Integer procentowe_zmniejszenie_diety_za_zapewnione_sniadanie) {
        this.procentowe_zmniejszenie_diety_za_zapewnione_sniadanie = procentowe_zmniejszenie_diety_za_zapewnione_sniadanie;
    }

    public Integer getProcentowe_zmniejszenie_diety_za_zapewniony_obiad() {
        return procentowe_zmniejszenie_diety_za_zapewniony_obiad;
    }

    public void setProcentowe_zmniejszenie_diety_za_zapewniony_obiad(Integer procentowe_zmniejszenie_diety_za_zapewniony_obiad) {
        this.procentowe_zmniejszenie_diety_za_zapewniony_obiad = procentowe_zmniejszenie_diety_za_zapewniony_obiad;
    }

    public Integer getProcentowe_zmniejszenie_diety_za_zapewniona_kolacje() {
        return procentowe_zmniejszenie_diety_za_zapewniona_kolacje;
    }

    public void setProcentowe_zmniejszenie_diety_za_zapewniona_kolacje(Integer procentowe_zmniejszenie_diety_za_zapewniona_kolacje) {
        this.procentowe_zmniejszenie_diety_za_zapewniona_kolacje = procentowe_zmniejszenie_diety_za_zapewniona_kolacje;
    }

    /**
     * Example: this has dieta 45.0 and ryczalt_nocleg 67.5, kraj has dieta 30.0 and ryczalt_nocleg
     * null; afterwards dieta is 30.0 and ryczalt_nocleg is still 67.5.
     */
    public void overWrite(DomesticConf kraj){
        // A null argument leaves every field unchanged rather than clearing them.
        if(kraj==null)
            return;

        // Only null counts as unset: an explicit 0.0 in kraj does replace the current value.
        if(kraj.getDieta()!=null){
            this.dieta=kraj.getDieta();
        }
        if(kraj.getRyczalt_nocleg()!=null){
            this.ryczalt_nocleg=kraj.getRyczalt_nocleg();
        }
        if(kraj.getRyczalt_komunikacja_miejska()!=null){
            this.ryczalt_komunikacja_miejska=kraj.getRyczalt_komunikacja_miejska();
        }
        if(kraj.getWysokosc_diety_gdy_pracodawca_zapewnil_posilek()!=null){
            this.wysokosc_diety_gdy_pracodawca_zapewnil_posilek=kraj.getWysokosc_diety_gdy_pracodawca_zapewnil_posilek();
        }
        // The three Integer fields follow the same rule, so a percentage of 0 in kraj overrides a
        // non-zero one here.
        if(kraj.getProcentowe_zmniejszenie_diety_za_zapewnione_sniadanie()!=null){
            this.procentowe_zmniejszenie_diety_za_zapewnione_sniadanie=kraj.getProcentowe_zmniejszenie_diety_za_zapewnione_sniadanie();
        }
        if(kraj.getProcentowe_zmniejszenie_diety_za_zapewniony_obiad()!=null){
            this.procentowe_zmniejszenie_diety_za_zapewniony_obiad=kraj.getProcentowe_zmniejszenie_diety_za_zapewniony_obiad();
        }
        if(kraj.getProcentowe_zmniejszenie_diety_za_zapewniona_kolacje()!=null){
            this.procentowe_zmniejszenie_diety_za_zapewniona_kolacje=kraj.getProcentowe_zmniejszenie_diety_za_zapewniona_kolacje();
        }
    }

}
