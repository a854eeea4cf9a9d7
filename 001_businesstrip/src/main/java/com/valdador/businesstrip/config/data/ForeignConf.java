/*
 * Holds one configuration block: four collections and a set of nullable scalar settings, with
 * Lombok generating the accessors, equals, hashCode and toString. The constructor starts all four
 * collections empty and sets three flags, so a fresh instance can take a merge straight away.
 * overWriteWithoutTranslations then copies in another instance's non-empty collections and
 * non-null scalars, reading kraje raw rather than through getKraje. Two getters read their value
 * from the kurs_do_obliczen map instead of their own fields, and one getter falls back to another
 * field when its own is null.
 */
package com.valdador.businesstrip.config.data;

import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Data
public class ForeignConf {

    private Map<String, String[]> dieta;
    private Set<String> granica_odrazu;
    private List<List<String>> kraje;
    private Map<String, String> kurs_do_obliczen;
    private Double wysokosc_diety_gdy_pracodawca_zapewnil_posilek;
    private Boolean rozdziel_ryczalty;
    private Boolean sumowac_czas_w_polsce_do_liczenia_delegacji;
    /**
     * The constructor leaves this null, so its getter returns
     * sumowac_czas_w_polsce_do_liczenia_delegacji until a value is set or merged in.
     */
    private Boolean sumowac_czas_w_kraju_do_liczenia_delegacji;
    private Boolean kurs_wydatku_z_dnia_poprzedzajacego_wystawienie_faktury;
    private Boolean ukryj_kurs_wydatku_z_dnia_poprzedzajacego_wystawienie_faktury;
    private Integer procentowe_zmniejszenie_diety_za_zapewnione_sniadanie;
    private Integer procentowe_zmniejszenie_diety_za_zapewniony_obiad;
    private Integer procentowe_zmniejszenie_diety_za_zapewniona_kolacje;

    /**
     * Empty collections instead of nulls let the merge keep this object's collections when the
     * source's are empty, and let callers iterate without null checks.
     */
    public ForeignConf() {
        sumowac_czas_w_polsce_do_liczenia_delegacji = true;
        kurs_wydatku_z_dnia_poprzedzajacego_wystawienie_faktury = false;
        ukryj_kurs_wydatku_z_dnia_poprzedzajacego_wystawienie_faktury = false;
        dieta = new HashMap<>();
        granica_odrazu = new HashSet<>();
        kraje = new ArrayList<>();
        kurs_do_obliczen = new HashMap<>();
    }

    // Appends the translated name of each country to a copy of its entry
    public List<List<String>> getKraje() {
        return JsonConf.withTranslations(kraje);
    }

    /**
     * Returns the stored list itself, so changes made to the result change this object.
     */
    public List<List<String>> getKrajeWithoutTranslations() {
        return kraje;
    }

    /**
     * Reads the string under this key in kurs_do_obliczen, not the field. "true" in any letter
     * case gives true. A missing key or any other text gives false, so the result is never null.
     */
    public Boolean getKurs_wydatku_z_dnia_poprzedzajacego_wystawienie_faktury() {
        return Boolean.valueOf(getKurs_do_obliczen().get("kurs_wydatku_z_dnia_poprzedzajacego_wystawienie_faktury"));
    }

    /**
     * Same map lookup as the getter above, under its own key.
     */
    public Boolean getUkryj_kurs_wydatku_z_dnia_poprzedzajacego_wystawienie_faktury() {
        return Boolean.valueOf(getKurs_do_obliczen().get("ukryj_kurs_wydatku_z_dnia_poprzedzajacego_wystawienie_faktury"));
    }

    /**
     * With both fields at their defaults this returns true, the value the constructor sets on
     * sumowac_czas_w_polsce_do_liczenia_delegacji.
     */
    public Boolean getSumowac_czas_w_kraju_do_liczenia_delegacji() {
        if (sumowac_czas_w_kraju_do_liczenia_delegacji != null) {
            return sumowac_czas_w_kraju_do_liczenia_delegacji;
        }
        return sumowac_czas_w_polsce_do_liczenia_delegacji;
    }

    /**
     * A null argument changes nothing. Collections are taken by reference, not copied, so both
     * objects share them afterwards. A null or empty collection in the source keeps this object's
     * own.
     */
    public void overWriteWithoutTranslations(ForeignConf zagranica) {
        if (zagranica == null) {
            return;
        }
        if (zagranica.getDieta() != null && zagranica.getDieta().size() > 0) {
            dieta = zagranica.getDieta();
        }
        if (zagranica.getGranica_odrazu() != null && zagranica.getGranica_odrazu().size() > 0) {
            granica_odrazu = zagranica.getGranica_odrazu();
        }
        if (zagranica.getKrajeWithoutTranslations() != null && zagranica.getKrajeWithoutTranslations().size() > 0) {
            kraje = zagranica.getKrajeWithoutTranslations();
        }
        if (zagranica.getKurs_do_obliczen() != null && zagranica.getKurs_do_obliczen().size() > 0) {
            kurs_do_obliczen = zagranica.getKurs_do_obliczen();
        }
        if (zagranica.getWysokosc_diety_gdy_pracodawca_zapewnil_posilek() != null) {
            wysokosc_diety_gdy_pracodawca_zapewnil_posilek = zagranica.getWysokosc_diety_gdy_pracodawca_zapewnil_posilek();
        }
        if (zagranica.getRozdziel_ryczalty() != null) {
            rozdziel_ryczalty = zagranica.getRozdziel_ryczalty();
        }
        if (zagranica.getSumowac_czas_w_polsce_do_liczenia_delegacji() != null) {
            sumowac_czas_w_polsce_do_liczenia_delegacji = zagranica.getSumowac_czas_w_polsce_do_liczenia_delegacji();
        }
        // The source's field is read, as its getter falls back to its Poland flag.
        if (zagranica.sumowac_czas_w_kraju_do_liczenia_delegacji != null) {
            sumowac_czas_w_kraju_do_liczenia_delegacji = zagranica.sumowac_czas_w_kraju_do_liczenia_delegacji;
        }
        // The source getter reads its map and never returns null, so this branch always runs. The
        // field becomes false when the source map lacks the key.
        if (zagranica.getKurs_wydatku_z_dnia_poprzedzajacego_wystawienie_faktury() != null) {
            kurs_wydatku_z_dnia_poprzedzajacego_wystawienie_faktury = zagranica
                    .getKurs_wydatku_z_dnia_poprzedzajacego_wystawienie_faktury();
        }
        if (zagranica.getUkryj_kurs_wydatku_z_dnia_poprzedzajacego_wystawienie_faktury() != null) {
            ukryj_kurs_wydatku_z_dnia_poprzedzajacego_wystawienie_faktury = zagranica
                    .getUkryj_kurs_wydatku_z_dnia_poprzedzajacego_wystawienie_faktury();
        }
        if (zagranica.getProcentowe_zmniejszenie_diety_za_zapewnione_sniadanie() != null) {
            procentowe_zmniejszenie_diety_za_zapewnione_sniadanie = zagranica.getProcentowe_zmniejszenie_diety_za_zapewnione_sniadanie();
        }
        if (zagranica.getProcentowe_zmniejszenie_diety_za_zapewniony_obiad() != null) {
            procentowe_zmniejszenie_diety_za_zapewniony_obiad = zagranica.getProcentowe_zmniejszenie_diety_za_zapewniony_obiad();
        }
        if (zagranica.getProcentowe_zmniejszenie_diety_za_zapewniona_kolacje() != null) {
            procentowe_zmniejszenie_diety_za_zapewniona_kolacje = zagranica.getProcentowe_zmniejszenie_diety_za_zapewniona_kolacje();
        }
    }
}
