package com.estimote.sdk;

import java.util.UUID;

/**
 * Stand-in for the Estimote SDK's Region: an identifier with the proximity UUID, major and minor
 * of the beacons it covers.
 */
public class Region {

    private final String identifier;
    private final UUID proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public String getIdentifier() {
        return identifier;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return "Region{identifier=" + identifier + ", proximityUUID=" + proximityUUID + ", major=" + major + ", minor=" + minor + "}";
    }
}
