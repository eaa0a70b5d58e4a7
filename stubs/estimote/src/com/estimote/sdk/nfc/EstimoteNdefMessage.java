package com.estimote.sdk.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

/**
 * Stand-in for the Estimote SDK's EstimoteNdefMessage: the NDEF records kept in a beacon's NFC
 * registers.
 */
public class EstimoteNdefMessage {

    private final NdefRecord[] records;

    public EstimoteNdefMessage(NdefRecord... records) {
        this.records = records;
    }

    public NdefMessage toNdefMessage() {
        return new NdefMessage(records);
    }
}
