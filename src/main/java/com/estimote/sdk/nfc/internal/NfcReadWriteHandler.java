/*
 * Stores an NDEF message across a fixed array of device registers, each holding up to a set number
 * of bytes. write turns the message into bytes no larger than the total capacity, blanks every
 * register, and only after the blanking succeeds writes the bytes in register-sized chunks. read
 * fetches registers one at a time from the first, appending to a buffer until a stop condition,
 * then decodes the result. Each write phase hands its whole group of writes one
 * CompoundWriteCallback, and that phase's result is what moves the chain on or reaches the caller.
 */
package com.estimote.sdk.nfc.internal;

import android.nfc.NdefMessage;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.internal.protocols.CompoundWriteCallback;
import com.estimote.sdk.connection.internal.protocols.CustomReadHandler;
import com.estimote.sdk.connection.internal.protocols.CustomWriteHandler;
import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.connection.internal.protocols.PropertyId;
import com.estimote.sdk.connection.internal.protocols.Protocol;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.nfc.EstimoteNdefMessage;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class NfcReadWriteHandler implements CustomWriteHandler<EstimoteNdefMessage>, CustomReadHandler<EstimoteNdefMessage> {

    private PropertyId[] nfcRegisters;
    private final int NUMBER_OF_REGISTERS;
    private final int REGISTER_SIZE_BYTES;
    /**
     * Total capacity across all registers: for example, 4 registers of 16 bytes give 64, which
     * bounds the wrapped message and sizes each read buffer.
     */
    private final int MAX_DATA_SIZE;

    public NfcReadWriteHandler(PropertyId[] propertyIds, int registerSizeBytes) {
        this.nfcRegisters = propertyIds;
        this.NUMBER_OF_REGISTERS = propertyIds.length;
        this.REGISTER_SIZE_BYTES = registerSizeBytes;
        this.MAX_DATA_SIZE = REGISTER_SIZE_BYTES * NUMBER_OF_REGISTERS;
    }

    @Override
    public void write(final DeviceConnectionInternal internal, PropertyDescriptor<EstimoteNdefMessage> descriptor,
                      EstimoteNdefMessage newValue, final CustomWriteHandler.CustomWriteHandlerCallback callback) {
        try {
            // An IllegalArgumentException thrown here is reported as a connection failure by the
            // catch below, before any register is touched.
            final byte[] data = NfcUtils.wrapNdefMessage(newValue.toNdefMessage(), MAX_DATA_SIZE);

            // Clearing every register first leaves those past the new data empty, so a later read
            // stops at the first empty one instead of appending leftover chunks of a longer
            // earlier message.
            resetAllRegisters(internal, NUMBER_OF_REGISTERS, new Protocol.WriteCallback() {
                @Override
                public void onSuccess() {
                    writeDataToRegisters(internal, data, REGISTER_SIZE_BYTES, new Protocol.WriteCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onFailure(DeviceConnectionException exception) {
                            callback.onFailure(exception);
                        }
                    });
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                }
            });
        } catch (IllegalArgumentException e) {
            callback.onFailure(new DeviceConnectionException(e.getMessage()));
        }
    }

    @Override
    public void read(DeviceConnectionInternal internal, PropertyDescriptor<EstimoteNdefMessage> descriptor, SettingCallback<EstimoteNdefMessage> settingCallback) {
        // Each read call gets a new callback, so its counters and buffer start at zero and belong
        // to that read alone.
        internal.readProperty(nfcRegisters[0], createReadCallback(internal, settingCallback));
    }

    private void resetAllRegisters(DeviceConnectionInternal internal, int numberOfRegisters, Protocol.WriteCallback callback) {
        // The compound callback is given the number of writes issued in the loop, one per
        // register.
        CompoundWriteCallback wrapper = new CompoundWriteCallback(numberOfRegisters, callback);
        for (int index = 0; index < numberOfRegisters; ++index) {
            internal.writeProperty(nfcRegisters[index], new byte[]{}, wrapper);
        }
    }

    private void writeDataToRegisters(DeviceConnectionInternal internal, byte[] data, int registerSize, Protocol.WriteCallback callback) {
        // Divides in floating point and rounds up so a partial last chunk still gets a register:
        // 20 bytes in 16-byte registers gives ceil(1.25) = 2, writing registers 0 and 1 and
        // leaving the rest blank from the reset.
        int registersNeeded = (int) Math.ceil((double)data.length / registerSize);
        CompoundWriteCallback wrapper = new CompoundWriteCallback(registersNeeded, callback);

        for (int index = 0; index < registersNeeded; ++index) {
            byte[] chunk = NfcUtils.getChunkFromData(data, index, registerSize);
            internal.writeProperty(nfcRegisters[index], chunk, wrapper);
        }
    }

    private Protocol.ReadCallback createReadCallback(final DeviceConnectionInternal internal, final SettingCallback<EstimoteNdefMessage> callback) {
        return new Protocol.ReadCallback() {
            ByteBuffer buffer = ByteBuffer.allocate(NfcReadWriteHandler.this.MAX_DATA_SIZE);
            int readDataSize = 0;
            int currentRegisterNumber = 0;

            @Override
            public void onFailure(DeviceConnectionException exception) {
                callback.onFailure(exception);
            }

            @Override
            public void onSuccess(byte[] registerValue) {
                // Incremented before the checks, so it equals the number of registers read so far
                // and indexes the next one to read.
                currentRegisterNumber++;
                readDataSize += registerValue.length;
                buffer.put(registerValue);

                // An empty register, the last register or a full buffer ends the message
                if (registerValue.length == 0 || currentRegisterNumber == NUMBER_OF_REGISTERS || readDataSize >= MAX_DATA_SIZE) {
                    // Only the bytes actually received are decoded, not the unused tail of the
                    // buffer: reads of 16, 16 and 0 bytes decode the first 32.
                    NdefMessage message = NfcUtils.toNdefMessage(Arrays.copyOfRange(buffer.array(), 0, readDataSize));

                    EstimoteNdefMessage ndefMessage = NfcUtils.toEstimoteNdefMessage(message);
                    callback.onSuccess(ndefMessage);
                } else {
                    // Reads the next register with this same callback, so the reads run one at a
                    // time and the totals carry over.
                    internal.readProperty(nfcRegisters[currentRegisterNumber], this);
                }
            }
        };
    }
}
