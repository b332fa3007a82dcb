/*
 * Carries whether a reported adapter state counts as active.
 */
package com.veldetra.on71xx.Utils.Events;

public class BLEAdapterEvent {

    public boolean isActive;

    public BLEAdapterEvent(int newState) {
        // Only a state of exactly 1 counts as active; every other value gives false.
        isActive = (newState == 1);
    }

    @Override
    public String toString() {
        return " BLEAdapterEvent {" + isActive + '}';
    }
}
