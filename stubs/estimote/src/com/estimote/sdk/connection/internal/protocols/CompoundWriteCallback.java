package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/**
 * Stand-in for the Estimote SDK's CompoundWriteCallback: one callback for a group of writes. It
 * calls back with success after the given number of successful writes, or with a failure.
 */
public class CompoundWriteCallback implements Protocol.WriteCallback {

    private int remainingWrites;
    private final Protocol.WriteCallback callback;

    public CompoundWriteCallback(int numberOfWrites, Protocol.WriteCallback callback) {
        this.remainingWrites = numberOfWrites;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        remainingWrites--;
        if (remainingWrites == 0) {
            callback.onSuccess();
        }
    }

    @Override
    public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
    }
}
