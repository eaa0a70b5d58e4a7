package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/**
 * Stand-in for the Estimote SDK's Protocol: here only its register read and write callbacks.
 */
public interface Protocol {

    interface ReadCallback {
        void onSuccess(byte[] registerValue);

        void onFailure(DeviceConnectionException exception);
    }

    interface WriteCallback {
        void onSuccess();

        void onFailure(DeviceConnectionException exception);
    }
}
