/*
 * Immutable carrier for one period's totals: the constructor sets all five values and only getters
 * read them.
 */
package com.zenlavik.fnmulticam.fragment.analysis;

/**
 * Totals of one day, week, month or year: time in seconds, distance in km, speed in km/h (a sum of
 * day speeds above a day), fuel in litres and cost.
 */
public class TripMetrics {

    private float time;
    private double distance, speed, fuel, cost;

    /**
     * Arguments go in field order; all but time are double, so swapping two of them still
     * compiles.
     */
    public TripMetrics(float time, double distance, double speed, double fuel, double cost) {
        this.time = time;
        this.distance = distance;
        this.speed = speed;
        this.fuel = fuel;
        this.cost = cost;
    }

    public float getTime() {
        return time;
    }

    public double getDistance() {
        return distance;
    }

    public double getSpeed() {
        return speed;
    }

    public double getFuel() {
        return fuel;
    }

    public double getCost() {
        return cost;
    }
}
