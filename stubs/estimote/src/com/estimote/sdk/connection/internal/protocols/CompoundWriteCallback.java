package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/**
 * Stand-in for the Estimote SDK's CompoundWriteCallback: one callback for a group of writes. It
 * calls back once, with success after the given number of successful writes, or with the first
 * failure.
 */
public class CompoundWriteCallback implements Protocol.WriteCallback {

    private int remainingWrites;
    private final Protocol.WriteCallback callback;
    private boolean done = false;

    public CompoundWriteCallback(int numberOfWrites, Protocol.WriteCallback callback) {
        this.remainingWrites = numberOfWrites;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        if (done) {
            return;
        }
        remainingWrites--;
        if (remainingWrites == 0) {
            done = true;
            callback.onSuccess();
        }
    }

    @Override
    public void onFailure(DeviceConnectionException exception) {
        if (done) {
            return;
        }
        done = true;
        callback.onFailure(exception);
    }
}
