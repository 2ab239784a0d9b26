/*
 * Views an 8-byte slot in a BytesStore as a JvmPulse, with the epoch timestamp stored as a long at
 * offset 0 of the slot. bytesStore must bind the slot before any getter or setter runs, since each
 * one reads or writes through the bound store. The stream form is the same single long that the
 * heap class writes, so either class can read what the other wrote.
 */
package com.microchip.mplab.ipc.dto;

import net.openhft.chronicle.bytes.Byteable;
import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesMarshallable;
import net.openhft.chronicle.bytes.BytesOut;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.values.Copyable;

public class JvmPulse$$Native implements JvmPulse, Copyable<JvmPulse>, BytesMarshallable, Byteable {
    private BytesStore bs;
    private long offset;

    public JvmPulse$$Native() {
    }

    @Override
    public long getEpochTimestampMs() {
        return this.bs.readLong(this.offset + 0L);
    }

    @Override
    public void setEpochTimestampMs(long epochTimestampMs) {
        this.bs.writeLong(this.offset + 0L, epochTimestampMs);
    }

    @Override
    public void copyFrom(JvmPulse from) {
        if (from instanceof JvmPulse$$Native) {
            // Between two native slots the 8 bytes are copied directly; any other JvmPulse is
            // copied through its getter.
            this.bs.write(this.offset, ((JvmPulse$$Native)from).bytesStore(), ((JvmPulse$$Native)from).offset(), 8L);
        } else {
            this.setEpochTimestampMs(from.getEpochTimestampMs());
        }
    }

    @Override
    public void writeMarshallable(BytesOut bytes) {
        // Reads straight from the slot and writes the raw long, the same value the getter would
        // return.
        bytes.writeLong(this.bs.readLong(this.offset + 0L));
    }

    @Override
    public void readMarshallable(BytesIn bytes) {
        this.bs.writeLong(this.offset + 0L, bytes.readLong());
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof JvmPulse)) {
            return false;
        }
        JvmPulse other = (JvmPulse)obj;
        if (this.getEpochTimestampMs() != other.getEpochTimestampMs()) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int hashCode = 1;
        hashCode *= 1000003;
        hashCode ^= Long.hashCode(this.getEpochTimestampMs());
        return hashCode;
    }

    @Override
    public void bytesStore(BytesStore bytesStore, long offset, long length) {
        // Only a length of exactly 8 is accepted; the slot must also end within the store's
        // capacity.
        if (length != this.maxSize()) {
            throw new IllegalArgumentException("Constant size is 8, given length is " + length);
        }
        this.bs = bytesStore;
        if (offset + length > bytesStore.capacity()) {
            throw new AssertionError();
        }
        this.offset = offset;
    }

    @Override
    public BytesStore bytesStore() {
        return this.bs;
    }

    @Override
    public long offset() {
        return this.offset;
    }

    @Override
    public long maxSize() {
        return 8L;
    }
}
