package com.estimote.sdk.connection.internal;

import com.estimote.sdk.connection.internal.protocols.PropertyId;
import com.estimote.sdk.connection.internal.protocols.Protocol;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the Estimote SDK's DeviceConnectionInternal: a connection to one device, whose
 * registers are kept here as bytes per PropertyId. A register never written reads as empty.
 */
public class DeviceConnectionInternal {

    private final Map<PropertyId, byte[]> registers = new EnumMap<>(PropertyId.class);

    public void readProperty(PropertyId propertyId, Protocol.ReadCallback callback) {
        byte[] value = registers.get(propertyId);
        callback.onSuccess(value == null ? new byte[]{} : value);
    }

    public void writeProperty(PropertyId propertyId, byte[] value, Protocol.WriteCallback callback) {
        registers.put(propertyId, value);
        callback.onSuccess();
    }
}
