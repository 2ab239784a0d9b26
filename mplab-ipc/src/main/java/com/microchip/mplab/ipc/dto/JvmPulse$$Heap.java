/*
 * Holds a single epoch timestamp in milliseconds in a heap field and writes or reads it as one
 * long on a byte stream. equals accepts any JvmPulse with the same timestamp.
 */
package com.microchip.mplab.ipc.dto;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesMarshallable;
import net.openhft.chronicle.bytes.BytesOut;
import net.openhft.chronicle.values.Copyable;

public class JvmPulse$$Heap implements JvmPulse, Copyable<JvmPulse>, BytesMarshallable {
    private long epochTimestampMs;

    public JvmPulse$$Heap() {
    }

    @Override
    public long getEpochTimestampMs() {
        return this.epochTimestampMs;
    }

    @Override
    public void setEpochTimestampMs(long epochTimestampMs) {
        this.epochTimestampMs = epochTimestampMs;
    }

    @Override
    public void copyFrom(JvmPulse from) {
        this.epochTimestampMs = from.getEpochTimestampMs();
    }

    @Override
    public void writeMarshallable(BytesOut bytes) {
        bytes.writeLong(this.getEpochTimestampMs());
    }

    @Override
    public void readMarshallable(BytesIn bytes) {
        // Reads exactly one long, matching the single long written by writeMarshallable.
        this.epochTimestampMs = bytes.readLong();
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

    /**
     * For an epoch of 0, Long.hashCode gives 0, so the result is 1 * 1000003 = 1000003; the native
     * form uses the same steps.
     */
    public int hashCode() {
        int hashCode = 1;
        hashCode *= 1000003;
        hashCode ^= Long.hashCode(this.getEpochTimestampMs());
        return hashCode;
    }
}
