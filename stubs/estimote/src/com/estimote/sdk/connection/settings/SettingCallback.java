package com.estimote.sdk.connection.settings;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/**
 * Stand-in for the Estimote SDK's SettingCallback: the result of reading a setting.
 */
public interface SettingCallback<T> {

    void onSuccess(T value);

    void onFailure(DeviceConnectionException exception);
}
