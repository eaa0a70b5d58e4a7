package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' CameraUpdate: where the camera is to go (nothing is drawn, so it keeps
 * nothing).
 */
public class CameraUpdate {
}
