package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;

/**
 * Stand-in for the Estimote SDK's CustomWriteHandler: writes a value of type T through a device
 * connection.
 */
public interface CustomWriteHandler<T> {

    void write(DeviceConnectionInternal internal, PropertyDescriptor<T> descriptor, T newValue, CustomWriteHandlerCallback callback);

    interface CustomWriteHandlerCallback {
        void onSuccess();

        void onFailure(DeviceConnectionException exception);
    }
}
