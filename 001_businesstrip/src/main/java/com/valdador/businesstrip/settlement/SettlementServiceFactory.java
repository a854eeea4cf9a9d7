package com.valdador.businesstrip.settlement;

import com.valdador.businesstrip.exception.DMException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Fabryka do tworzenia serwisów rozliczeniowych delegacji.
 * Odpowiada za wybieranie odpowiedniego serwisu na podstawie typu delegacji i kraju.
 */
@Component
public class SettlementServiceFactory {
    
    private static final Logger log = LoggerFactory.getLogger(SettlementServiceFactory.class);
    
    /**
     * All four qualified beans must exist, because the required autowiring fails context startup
     * if any is missing.
     */
    @Autowired
    @Qualifier("polandDomesticSettlementService")
    private SettlementService polandDomesticSettlementService;
    
    @Autowired
    @Qualifier("polandForeignSettlementService")
    private SettlementService polandForeignSettlementService;
    
    @Autowired
    @Qualifier("croatiaDomesticSettlementService")
    private SettlementService croatiaDomesticSettlementService;
    
    @Autowired
    @Qualifier("croatiaForeignSettlementService")
    private SettlementService croatiaForeignSettlementService;
    
    /**
     * Zwraca odpowiedni serwis rozliczeniowy na podstawie typu delegacji i kraju.
     * 
     * @param delegationType Typ delegacji ("kraj" lub "zagranica")
     * @param countryCode Kraj rozliczenia (np. POLAND, CROATIA)
     * @return Odpowiedni SettlementService
     * @throws DMException Jeśli nie można wybrać odpowiedniego serwisu
     */
    public SettlementService getSettlementService(String delegationType, SettlementCountry countryCode) throws DMException {
        // Checked before the switch, since switching on a null enum throws NullPointerException
        // instead of DMException.
        if (delegationType == null || countryCode == null) {
            throw new DMException("Typ delegacji i kraj nie mogą być null");
        }
        
        log.debug("Wybieranie serwisu rozliczeniowego dla typu: {} i kraju: {}", delegationType, countryCode);
        
        // Matching ignores case, so "KRAJ" and "Kraj" also select domestic; any other value,
        // including an empty string, throws.
        if ("kraj".equalsIgnoreCase(delegationType)) {
            return getDomesticSettlementService(countryCode);
        } else if ("zagranica".equalsIgnoreCase(delegationType)) {
            return getForeignSettlementService(countryCode);
        } else {
            throw new DMException("Nieznany typ delegacji: " + delegationType);
        }
    }
    
    /**
     * Zwraca serwis dla delegacji krajowych
     */
    private SettlementService getDomesticSettlementService(SettlementCountry countryCode) throws DMException {
        // countryCode is never null here, because getSettlementService rejects null first.
        switch (countryCode) {
            case POLAND:
                return polandDomesticSettlementService;
            case CROATIA:
                return croatiaDomesticSettlementService;
            // Unreachable with the current two constants; this branch catches countries added to
            // SettlementCountry without a domestic service.
            default:
                throw new DMException("Nieobsługiwany kraj dla delegacji krajowych: " + countryCode);
        }
    }
    
    /**
     * Zwraca serwis dla delegacji zagranicznych
     */
    private SettlementService getForeignSettlementService(SettlementCountry countryCode) throws DMException {
        switch (countryCode) {
            case POLAND:
                return polandForeignSettlementService;
            case CROATIA:
                return croatiaForeignSettlementService;
            // Unreachable with the current two constants; this branch catches countries added to
            // SettlementCountry without a foreign service.
            default:
                throw new DMException("Nieobsługiwany kraj dla delegacji zagranicznych: " + countryCode);
        }
    }
}
