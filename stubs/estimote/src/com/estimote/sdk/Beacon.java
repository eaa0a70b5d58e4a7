/*
 * Holds one beacon's proximity UUID, major and minor, set once at construction.
 */
package com.estimote.sdk;

import java.util.UUID;

/**
 * Stand-in for the Estimote SDK's Beacon: one beacon heard by the radio.
 */
public class Beacon {

    private final UUID proximityUUID;
    private final int major;
    private final int minor;

    public Beacon(UUID proximityUUID, int major, int minor) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return "Beacon{proximityUUID=" + proximityUUID + ", major=" + major + ", minor=" + minor + "}";
    }
}
