/*
 * Computes the Polish domestic amounts that the domestic and foreign settlement services share.
 * These are diet amounts from trip minutes or a day count, plus public-transport and accommodation
 * flat rates for days or nights not provided. Every rate is read from the configuration that
 * Configuration.getJsonConfigForDate returns for POLAND and the delegation finish date.
 */
package com.valdador.businesstrip.settlement.poland;

import com.valdador.businesstrip.config.Configuration;
import com.valdador.businesstrip.database.model.BusinessTripQuantities;
import com.valdador.businesstrip.settlement.AbstractSettlementService;
import com.valdador.businesstrip.settlement.SettlementCountry;
import com.valdador.businesstrip.util.Tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("settlementService")
public abstract class PolandAbstractSettlementService extends AbstractSettlementService {

	private static final Logger log = LoggerFactory.getLogger(PolandAbstractSettlementService.class);
		
	@Override
	public Double calculateDomesticDietFullAmount(long tripMinutes, String delegationFinishDate) {
		double rate = Configuration.getJsonConfigForDate(SettlementCountry.POLAND, delegationFinishDate)
				.getKraj()
				.getDieta(); 
		return calculateDietAmount(tripMinutes, rate);
	}
	
	@Override
	public Double calculateDomesticDietFullAmount(double dietCount, String delegationFinishDate) {
		double rate = Configuration.getJsonConfigForDate(SettlementCountry.POLAND, delegationFinishDate)
				.getKraj()
				.getDieta();
		return dietCount * rate;
	}

	/**
	 * Splits minutes into full 1440-minute days, each paid at rate, then adds for the remainder.
	 * With at least one full day it adds half a rate up to 480 minutes and a full rate above. With
	 * no full day it pays nothing below 480, half from 480 to 720 and a full rate above 720.
	 * Example at rate 45: 2000 minutes is 1 day plus 560, giving 90.
	 */
	private double calculateDietAmount(long minutes, double rate) {
		final long allDays = minutes / 1440;
		final long remainingMinutes = minutes % 1440;
		
		double diet = allDays * rate;
		if(allDays > 0) {
			if((remainingMinutes > 0) && (remainingMinutes <= 480)) {
				diet += Tools.round2(rate/2);
			} if(remainingMinutes > 480) {
				diet += rate;
			}
		} else {
			if(remainingMinutes >= 480 && remainingMinutes <=720) {
				diet = Tools.round2(rate/2);
			} if(remainingMinutes > 720) {
				diet = rate;
			}
		}
		
		return diet;
	}
	
	@Override
	public double calculateDomesticPublicTransportAllowance(BusinessTripQuantities country, String delegationFinishDate) {
		// Stays zero unless the entry's kraj equals "polska" ignoring case, whatever domestic name
		// the configuration holds; the accommodation allowance below applies the same check.
		int nonProvided = 0;
		if(country.getKraj().equalsIgnoreCase("polska")) {
			nonProvided = country.getNiezapewnione_doby_komunikacji_miejskiej();
		}
		double amount = nonProvided * Configuration.getJsonConfigForDate(SettlementCountry.POLAND, delegationFinishDate)
				.getKraj()
				.getRyczalt_komunikacja_miejska();
		return Tools.round2(amount);
	}

	@Override
	public double calculateDomesticAccommodationAllowance(BusinessTripQuantities country, String delegationFinishDate) {
		int nonProvided = 0;
		if(country.getKraj().equalsIgnoreCase("polska")) {
			nonProvided = country.getNiezapewnione_noclegi();
		}
		double amount = nonProvided * Configuration.getJsonConfigForDate(SettlementCountry.POLAND, delegationFinishDate)
				.getKraj()
				.getRyczalt_nocleg();
		return Tools.round2(amount);
	}
}
