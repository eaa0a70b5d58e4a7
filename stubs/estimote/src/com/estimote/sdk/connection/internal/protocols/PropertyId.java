package com.estimote.sdk.connection.internal.protocols;

/**
 * Stand-in for the Estimote SDK's PropertyId: the registers of a device. Here only the NFC data
 * registers.
 */
public enum PropertyId {
    NFC_DATA_1,
    NFC_DATA_2,
    NFC_DATA_3,
    NFC_DATA_4
}
