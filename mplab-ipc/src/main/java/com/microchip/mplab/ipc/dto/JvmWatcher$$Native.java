/*
 * Views a fixed 256-byte slot in a BytesStore as a JvmWatcher: the path occupies bytes 0 to 252
 * and the pid is an int at 252. Each accessor reads or writes the bound store directly, so
 * bytesStore must be called first to set the store and offset. Its stream form, a UTF-8 path
 * followed by an int, matches the heap class, so values can pass between the two through a byte
 * stream.
 */
package com.microchip.mplab.ipc.dto;

import net.openhft.chronicle.bytes.Byteable;
import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesMarshallable;
import net.openhft.chronicle.bytes.BytesOut;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.values.CharSequences;
import net.openhft.chronicle.values.Copyable;

public class JvmWatcher$$Native
implements JvmWatcher, Copyable<JvmWatcher>, BytesMarshallable, Byteable {
    /**
     * Shared decode buffer used by the getter, hashCode and writeMarshallable; getWatcherPath
     * copies it into a new String.
     */
    private final StringBuilder watcherPathBuilder = new StringBuilder(250);
    private BytesStore bs;
    private long offset;

    public JvmWatcher$$Native() {
    }

    @Override
    public String getWatcherPath() {
        if (this.bs.readUtf8Limited(this.offset + 0L, this.watcherPathBuilder, 250) > 0L) {
            return this.watcherPathBuilder.toString();
        }
        return null;
    }

    @Override
    public void setWatcherPath(String watcherPath) {
        long endWatcherPath = this.bs.writeUtf8Limited(this.offset + 0L, watcherPath, 250);
        // Clears the bytes from the end of the new path up to the pid at 252, so no tail of a
        // longer earlier path remains.
        this.bs.zeroOut(endWatcherPath, this.offset + 252L);
    }

    @Override
    public int getWatcherPid() {
        return this.bs.readInt(this.offset + 252L);
    }

    @Override
    public void setWatcherPid(int watcherPid) {
        this.bs.writeInt(this.offset + 252L, watcherPid);
    }

    @Override
    public void copyFrom(JvmWatcher from) {
        if (from instanceof JvmWatcher$$Native) {
            // Two native slots copy all 256 bytes at once; any other implementation is copied
            // field by field with the 250-byte limit and zero fill.
            this.bs.write(this.offset, ((JvmWatcher$$Native)from).bytesStore(), ((JvmWatcher$$Native)from).offset(), 256L);
        } else {
            long endWatcherPath = this.bs.writeUtf8Limited(this.offset + 0L, from.getWatcherPath(), 250);
            this.bs.zeroOut(endWatcherPath, this.offset + 252L);
            this.setWatcherPid(from.getWatcherPid());
        }
    }

    @Override
    public void writeMarshallable(BytesOut bytes) {
        if (this.bs.readUtf8Limited(this.offset + 0L, this.watcherPathBuilder, 250) > 0L) {
            bytes.writeUtf8(this.watcherPathBuilder);
        } else {
            // A path whose read result is not positive goes out as a null string.
            bytes.writeUtf8(null);
        }
        bytes.writeInt(this.bs.readInt(this.offset + 252L));
    }

    @Override
    public void readMarshallable(BytesIn bytes) {
        this.setWatcherPath(bytes.readUtf8(this.watcherPathBuilder) ? this.watcherPathBuilder.toString() : null);
        this.bs.writeInt(this.offset + 252L, bytes.readInt());
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof JvmWatcher)) {
            return false;
        }
        JvmWatcher other = (JvmWatcher)obj;
        CharSequence otherWatcherPath = other.getWatcherPath();
        // A path over 250 chars cannot be held in the slot and so cannot be equal; it is rejected
        // before the byte comparison.
        if (otherWatcherPath != null && otherWatcherPath.length() > 250) {
            return false;
        }
        if (!this.bs.compareUtf8(this.offset + 0L, otherWatcherPath)) {
            return false;
        }
        if (this.getWatcherPid() != other.getWatcherPid()) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        CharSequence hashCodeWatcherPath;
        int hashCode = 1;
        hashCode *= 1000003;
        hashCodeWatcherPath = this.bs.readUtf8Limited(this.offset + 0L, this.watcherPathBuilder, 250) > 0L ? this.watcherPathBuilder : null;
        hashCode ^= CharSequences.hashCode(hashCodeWatcherPath);
        hashCode *= 1000003;
        hashCode ^= Integer.hashCode(this.getWatcherPid());
        return hashCode;
    }

    @Override
    public void bytesStore(BytesStore bytesStore, long offset, long length) {
        // Only the fixed 256-byte size is accepted; the slot must also lie inside the store's
        // capacity.
        if (length != this.maxSize()) {
            throw new IllegalArgumentException("Constant size is 256, given length is " + length);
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
        return 256L;
    }
}
