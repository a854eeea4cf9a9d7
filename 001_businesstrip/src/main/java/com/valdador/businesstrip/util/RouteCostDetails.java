/*
 * Mutable holder of a kilometre count and a rate, filled by the constructor or the setters; no
 * cost is worked out here.
 */
package com.valdador.businesstrip.util;

public class RouteCostDetails {

    private double kilometersCount;

    private double rate;


    public double getKilometersCount() {
        return kilometersCount;
    }

    public double getRate() {
        return rate;
    }

    public void setKilometersCount(final double kilometersCount) {
        this.kilometersCount = kilometersCount;
    }

    public void setRate(final double rate) {
        this.rate = rate;
    }

    public RouteCostDetails(final double kilometersCount, final double rate) {
        this.kilometersCount = kilometersCount;
        this.rate = rate;
    }
}
