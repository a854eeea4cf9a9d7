package com.valdador.businesstrip.settlement.croatia;

import com.valdador.businesstrip.config.Configuration;
import com.valdador.businesstrip.database.model.BusinessTripQuantities;
import com.valdador.businesstrip.settlement.AbstractSettlementService;
import com.valdador.businesstrip.settlement.SettlementCountry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Abstract CroatiaSettlementService. All Croatia country versions should
 * extend this class.
 */
@Service
public abstract class CroatiaAbstractSettlementService extends AbstractSettlementService {
    private static final Logger log = LoggerFactory.getLogger(CroatiaAbstractSettlementService.class);

    @Override
    public double calculateDomesticPublicTransportAllowance(BusinessTripQuantities quantity, String finishDate) {
        // Croatia pays no public transport lump sum, so this is always 0.
        return 0;
    }

    @Override
    public double calculateDomesticAccommodationAllowance(BusinessTripQuantities quantity, String finishDate) {
        return 0;
    }

    @Override
    public Double calculateDomesticDietFullAmount(double dietCount, String finishDate) {
        // The rate comes from the price list valid on finishDate. For example, 1.5 diets at a rate
        // of 40 gives 60.
        double fullDietRate = Configuration.getJsonConfigForDate(SettlementCountry.CROATIA, finishDate).getKraj().getDieta();
        return dietCount * fullDietRate;
    }

    @Override
    public Double calculateDomesticDietFullAmount(long minutesInDelegation, String finishDate) {
        // Croatian domestic diets are priced only from a diet count, so this overload always
        // throws.
        throw new UnsupportedOperationException("Unsupported calculation for domestic delegation given in minutes in Croatia");
    }

    /**
     * Whole 1440-minute days count one diet each; a remainder over 480 and up to 720 minutes adds
     * 0.5, over 720 adds 1, and 480 or less adds nothing. For example, 2000 minutes is 1 day plus
     * 560 minutes, giving 1.5. Zero minutes gives 0.
     */
    protected double calculateDietCountFromMinutes(long minutes) {
        /*
        * 1. Wyciągnąć z minut liczbę pełnych dób (po 1440 minut).
        * 2. Sprawdzić czy ilość minut w ostatniej dobie wymaga naliczenia diety pół, lub całej.
        * 3. Dodać wszystkie w/w rzeczy
        * */

        long allDays = minutes / 1440L;
        double dietCount = allDays;
        long remainingMinutes = minutes % 1440L;
        // 8 hours: 8*60 = 480 minutes, 12 hours: 12*60 = 720 minutes
        // half a diet when more than 480 and less or equal 720 minutes remain
        // a full diet when more than 720 minutes remain
        if (remainingMinutes > 0) {
            if (remainingMinutes > 480 && remainingMinutes <= 720) {
                dietCount += 0.5;
            } else if (remainingMinutes > 720) {
                dietCount += 1;
            }
        }
        return dietCount;
    }
}
