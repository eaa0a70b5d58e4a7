package com.estimote.sdk.connection.internal.protocols;

import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.settings.SettingCallback;

/**
 * Stand-in for the Estimote SDK's CustomReadHandler: reads a value of type T through a device
 * connection.
 */
public interface CustomReadHandler<T> {

    void read(DeviceConnectionInternal internal, PropertyDescriptor<T> descriptor, SettingCallback<T> settingCallback);
}
