/*
 * Holds a JvmInstance record (display name, timestamp, pid) in plain Java fields and converts it
 * to and from a byte stream. writeMarshallable and readMarshallable must keep the same order, name
 * then timestamp then pid, because the stream carries no field tags. equals and hashCode work by
 * field value, and equals accepts any JvmInstance, so a heap record can match another
 * implementation holding the same values.
 */
package com.microchip.mplab.ipc.dto;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesMarshallable;
import net.openhft.chronicle.bytes.BytesOut;
import net.openhft.chronicle.values.CharSequences;
import net.openhft.chronicle.values.Copyable;

public class JvmInstance$$Heap implements JvmInstance, Copyable<JvmInstance>, BytesMarshallable {
    private String displayName = "";
    /**
     * Scratch buffer reused by readMarshallable; its content is copied into a new String before
     * storing, so a later read cannot change an earlier name.
     */
    private final StringBuilder displayNameBuilder = new StringBuilder(256);
    private long timestamp;
    private int pid;

    public JvmInstance$$Heap() {
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int getPid() {
        return this.pid;
    }

    @Override
    public void setPid(int pid) {
        this.pid = pid;
    }

    @Override
    public void copyFrom(JvmInstance from) {
        this.setDisplayName(from.getDisplayName());
        this.timestamp = from.getTimestamp();
        this.pid = from.getPid();
    }

    @Override
    public void writeMarshallable(BytesOut bytes) {
        bytes.writeUtf8(this.displayName);
        bytes.writeLong(this.getTimestamp());
        bytes.writeInt(this.getPid());
    }

    @Override
    public void readMarshallable(BytesIn bytes) {
        // A false result from readUtf8 means the stream held a null name, which is stored as null
        // rather than as an empty string.
        this.setDisplayName(bytes.readUtf8(this.displayNameBuilder) ? this.displayNameBuilder.toString() : null);
        this.timestamp = bytes.readLong();
        this.pid = bytes.readInt();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof JvmInstance)) {
            return false;
        }
        JvmInstance other = (JvmInstance)obj;
        if (!CharSequences.equals(this.displayName, other.getDisplayName())) {
            return false;
        }
        if (this.getTimestamp() != other.getTimestamp()) {
            return false;
        }
        if (this.getPid() != other.getPid()) {
            return false;
        }
        return true;
    }

    /**
     * Starts at 1 and, for each field in turn, multiplies by 1000003 and XORs in that field's
     * hash; the native form repeats these steps over the same fields.
     */
    public int hashCode() {
        int hashCode = 1;
        hashCode *= 1000003;
        hashCode ^= CharSequences.hashCode(this.displayName);
        hashCode *= 1000003;
        hashCode ^= Long.hashCode(this.getTimestamp());
        hashCode *= 1000003;
        hashCode ^= Integer.hashCode(this.getPid());
        return hashCode;
    }
}
