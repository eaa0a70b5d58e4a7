package com.estimote.sdk.connection.exceptions;

/**
 * Stand-in for the Estimote SDK's DeviceConnectionException: a failed read or write on a device
 * connection.
 */
public class DeviceConnectionException extends Exception {

    public DeviceConnectionException(String message) {
        super(message);
    }
}
