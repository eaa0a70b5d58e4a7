package com.estimote.sdk.nfc.internal;

import android.nfc.FormatException;
import android.nfc.NdefMessage;

import com.estimote.sdk.nfc.EstimoteNdefMessage;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the Estimote SDK's NfcUtils: the byte work behind NfcReadWriteHandler. A message is
 * stored as an NDEF message TLV (type 0x03, a length of one byte, or 0xFF and two bytes from 255
 * on, the message) followed by the terminator TLV 0xFE.
 */
public class NfcUtils {

    private static final byte NDEF_MESSAGE_TLV = 0x03;
    private static final byte TERMINATOR_TLV = (byte) 0xFE;

    /**
     * Throws IllegalArgumentException when the wrapped message would not fit in maxSize bytes.
     */
    public static byte[] wrapNdefMessage(NdefMessage message, int maxSize) {
        byte[] ndef = message.toByteArray();
        boolean shortLength = ndef.length < 0xFF;
        int size = (shortLength ? 2 : 4) + ndef.length + 1;
        if (size > maxSize) {
            throw new IllegalArgumentException("NDEF message too large: " + size + " bytes, maximum " + maxSize);
        }

        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.put(NDEF_MESSAGE_TLV);
        if (shortLength) {
            buffer.put((byte) ndef.length);
        } else {
            buffer.put((byte) 0xFF);
            buffer.putShort((short) ndef.length);
        }
        buffer.put(ndef);
        buffer.put(TERMINATOR_TLV);
        return buffer.array();
    }

    /**
     * The index-th chunk of chunkSize bytes; the last one may be shorter.
     */
    public static byte[] getChunkFromData(byte[] data, int index, int chunkSize) {
        int start = index * chunkSize;
        return Arrays.copyOfRange(data, start, Math.min(data.length, start + chunkSize));
    }

    /**
     * Parses bytes written by wrapNdefMessage. Returns null when they hold no NDEF message (empty
     * registers); throws IllegalArgumentException when the message inside is malformed.
     */
    public static NdefMessage toNdefMessage(byte[] data) {
        if (data.length < 2 || data[0] != NDEF_MESSAGE_TLV) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 1, data.length - 1);
        int length = buffer.get() & 0xFF;
        if (length == 0xFF) {
            length = buffer.getShort() & 0xFFFF;
        }
        byte[] ndef = new byte[length];
        buffer.get(ndef);
        try {
            return new NdefMessage(ndef);
        } catch (FormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static EstimoteNdefMessage toEstimoteNdefMessage(NdefMessage message) {
        if (message == null) {
            return null;
        }
        return new EstimoteNdefMessage(message.getRecords());
    }
}
