/*
 * Presents a tool reservation as a view over 8 bytes of a Chronicle BytesStore, with reserved at
 * offset+0 and jvmPid at offset+4. Every getter and setter reads or writes that memory directly
 * instead of fields. bytesStore(store, offset, length) must be called first, because bs stays null
 * until then. Its equals, hashCode and marshalled layout match the heap form.
 */
package com.microchip.mplab.ipc.dto;

import net.openhft.chronicle.bytes.Byteable;
import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesMarshallable;
import net.openhft.chronicle.bytes.BytesOut;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.values.Copyable;

public class ToolReservation$$Native implements ToolReservation, Copyable<ToolReservation>, BytesMarshallable, Byteable {
    private BytesStore bs;
    /**
     * Start of this record within bs; the two ints fill offset through offset+7.
     */
    private long offset;

    public int getReserved() {
        return bs.readInt(offset + 0);
    }

    public void setReserved(int reserved) {
        bs.writeInt(offset + 0, reserved);
    }

    public int getJvmPid() {
        return bs.readInt(offset + 4);
    }

    public void setJvmPid(int jvmPid) {
        bs.writeInt(offset + 4, jvmPid);
    }

    public void copyFrom(ToolReservation from) {
        // Between two native views, the 8 bytes are copied straight from the other store. Any
        // other ToolReservation is copied field by field through its getters.
        if (from instanceof ToolReservation$$Native) {
            bs.write(offset, ((ToolReservation$$Native) from).bytesStore(), ((ToolReservation$$Native) from).offset(), 8);
        } else {
            setReserved(from.getReserved());
            setJvmPid(from.getJvmPid());
        }
    }

    public void writeMarshallable(BytesOut bytes) {
        // Copies the raw ints in the same order as the heap form, so bytes written by either form
        // can be read by the other.
        bytes.writeInt(bs.readInt(offset + 0));

        bytes.writeInt(bs.readInt(offset + 4));
    }

    public void readMarshallable(BytesIn bytes) {
        bs.writeInt(offset + 0, bytes.readInt());

        bs.writeInt(offset + 4, bytes.readInt());
    }

    public boolean equals(Object o) {
        if (!(o instanceof ToolReservation))
            return false;

        ToolReservation d = (ToolReservation) o;

        if (getReserved() != d.getReserved())
            return false;

        if (getJvmPid() != d.getJvmPid())
            return false;

        return true;
    }

    public int hashCode() {
        int result = 1;

        result *= 1000003;
        result ^= Integer.hashCode(getReserved());

        result *= 1000003;
        result ^= Integer.hashCode(getJvmPid());

        return result;
    }

    /**
     * Binds this view to a region. A length other than 8 throws IllegalArgumentException. A region
     * that runs past the store's capacity raises AssertionError: for example, offset 120 in a
     * 124-byte store fails, because 128 > 124.
     */
    public void bytesStore(BytesStore bytesStore, long offset, long length) {
        if (length != maxSize())
            throw new IllegalArgumentException("Constant size is 8, given length is " + length);
        this.bs = bytesStore;
        if ((offset + length) > bytesStore.capacity())
            throw new AssertionError();
        this.offset = offset;
    }

    public BytesStore bytesStore() {
        return bs;
    }

    public long offset() {
        return offset;
    }

    /**
     * Fixed record size: two 4-byte ints.
     */
    public long maxSize() {
        return 8;
    }
}
