/*
 * Stand-in for AdColony's rewarded video result.
 */
package com.jirbo.adcolony;

/**
 * Success and amount of one show.
 */
public class AdColonyV4VCReward {
    private final boolean success;
    private final int amount;

    AdColonyV4VCReward(boolean success, int amount) {
        this.success = success;
        this.amount = amount;
    }

    public boolean success() {
        return success;
    }

    public int amount() {
        return amount;
    }
}
