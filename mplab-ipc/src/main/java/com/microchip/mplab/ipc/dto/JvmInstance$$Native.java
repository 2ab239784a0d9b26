/*
 * Views a fixed 270-byte slot inside a BytesStore as a JvmInstance, reading and writing each field
 * directly in the store instead of keeping copies. The display name occupies bytes 0 to 258, the
 * timestamp is a long at 258 and the pid an int at 266. bytesStore must bind the slot before any
 * accessor is used, since every getter and setter goes through the bound store and offset.
 * writeMarshallable emits the same order as the heap class (name, timestamp, pid), so the two
 * forms can exchange values through a byte stream.
 */
package com.microchip.mplab.ipc.dto;

import net.openhft.chronicle.bytes.Byteable;
import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesMarshallable;
import net.openhft.chronicle.bytes.BytesOut;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.values.CharSequences;
import net.openhft.chronicle.values.Copyable;

public class JvmInstance$$Native implements JvmInstance, Copyable<JvmInstance>, BytesMarshallable, Byteable {
    /**
     * Reused buffer for decoding the name; getDisplayName copies it into a new String, while
     * hashCode and writeMarshallable use its content directly.
     */
    private final StringBuilder displayNameBuilder = new StringBuilder(256);
    private BytesStore bs;
    private long offset;

    public JvmInstance$$Native() {
    }

    @Override
    public String getDisplayName() {
        // A read result that is not positive is treated as a null name.
        if (this.bs.readUtf8Limited(this.offset + 0L, this.displayNameBuilder, 256) > 0L) {
            return this.displayNameBuilder.toString();
        }
        return null;
    }

    @Override
    public void setDisplayName(String displayName) {
        long endDisplayName = this.bs.writeUtf8Limited(this.offset + 0L, displayName, 256);
        // Zeroes the bytes between the end of the new name and the timestamp at 258, so a shorter
        // name leaves nothing of a longer earlier name behind.
        this.bs.zeroOut(endDisplayName, this.offset + 258L);
    }

    @Override
    public long getTimestamp() {
        return this.bs.readLong(this.offset + 258L);
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.bs.writeLong(this.offset + 258L, timestamp);
    }

    @Override
    public int getPid() {
        return this.bs.readInt(this.offset + 266L);
    }

    @Override
    public void setPid(int pid) {
        this.bs.writeInt(this.offset + 266L, pid);
    }

    @Override
    public void copyFrom(JvmInstance from) {
        if (from instanceof JvmInstance$$Native) {
            // Between two native slots the whole 270-byte layout is copied in one step; otherwise
            // each field is read through the interface and written with the same 256-byte limit
            // and zero fill as setDisplayName.
            this.bs.write(this.offset, ((JvmInstance$$Native)from).bytesStore(), ((JvmInstance$$Native)from).offset(), 270L);
        } else {
            long endDisplayName = this.bs.writeUtf8Limited(this.offset + 0L, from.getDisplayName(), 256);
            this.bs.zeroOut(endDisplayName, this.offset + 258L);
            this.setTimestamp(from.getTimestamp());
            this.setPid(from.getPid());
        }
    }

    @Override
    public void writeMarshallable(BytesOut bytes) {
        if (this.bs.readUtf8Limited(this.offset + 0L, this.displayNameBuilder, 256) > 0L) {
            bytes.writeUtf8(this.displayNameBuilder);
        } else {
            bytes.writeUtf8(null);
        }
        bytes.writeLong(this.bs.readLong(this.offset + 258L));
        bytes.writeInt(this.bs.readInt(this.offset + 266L));
    }

    @Override
    public void readMarshallable(BytesIn bytes) {
        this.setDisplayName(bytes.readUtf8(this.displayNameBuilder) ? this.displayNameBuilder.toString() : null);
        this.bs.writeLong(this.offset + 258L, bytes.readLong());
        this.bs.writeInt(this.offset + 266L, bytes.readInt());
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof JvmInstance)) {
            return false;
        }
        JvmInstance other = (JvmInstance)obj;
        CharSequence otherDisplayName = other.getDisplayName();
        // A name over 256 chars cannot be held in the slot, so it cannot match and is rejected
        // before the byte comparison.
        if (otherDisplayName != null && otherDisplayName.length() > 256) {
            return false;
        }
        if (!this.bs.compareUtf8(this.offset + 0L, otherDisplayName)) {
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

    public int hashCode() {
        CharSequence hashCodeDisplayName;
        int hashCode = 1;
        hashCode *= 1000003;
        hashCodeDisplayName = this.bs.readUtf8Limited(this.offset + 0L, this.displayNameBuilder, 256) > 0L ? this.displayNameBuilder : null;
        hashCode ^= CharSequences.hashCode(hashCodeDisplayName);
        hashCode *= 1000003;
        hashCode ^= Long.hashCode(this.getTimestamp());
        hashCode *= 1000003;
        hashCode ^= Integer.hashCode(this.getPid());
        return hashCode;
    }

    @Override
    public void bytesStore(BytesStore bytesStore, long offset, long length) {
        // The length must equal the fixed 270-byte layout; any other length throws
        // IllegalArgumentException, and the slot must also end within the store's capacity.
        if (length != this.maxSize()) {
            throw new IllegalArgumentException("Constant size is 270, given length is " + length);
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
        return 270L;
    }
}
