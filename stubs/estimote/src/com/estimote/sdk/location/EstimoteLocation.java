package com.estimote.sdk.location;

/**
 * Stand-in for the Estimote SDK's EstimoteLocation (a location beacon's packet). The app only
 * receives lists of it and reads nothing.
 */
public class EstimoteLocation {
}
