/*
 * Holds a tool reservation as two plain int fields, reserved and jvmPid, on the Java heap.
 * Instances can be copied from any ToolReservation, written to or read from bytes, and compared.
 */
package com.microchip.mplab.ipc.dto;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesMarshallable;
import net.openhft.chronicle.bytes.BytesOut;
import net.openhft.chronicle.values.Copyable;

public class ToolReservation$$Heap implements ToolReservation, Copyable<ToolReservation>, BytesMarshallable {
    private int reserved;
    private int jvmPid;

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public int getJvmPid() {
        return jvmPid;
    }

    public void setJvmPid(int jvmPid) {
        this.jvmPid = jvmPid;
    }

    public void copyFrom(ToolReservation from) {
        this.reserved = from.getReserved();
        this.jvmPid = from.getJvmPid();
    }

    /**
     * Writes reserved and then jvmPid as two 4-byte ints. readMarshallable reads them back in the
     * same order, so the two methods must change together.
     */
    public void writeMarshallable(BytesOut bytes) {
        bytes.writeInt(getReserved());

        bytes.writeInt(getJvmPid());
    }

    public void readMarshallable(BytesIn bytes) {
        this.reserved = bytes.readInt();

        this.jvmPid = bytes.readInt();
    }

    /**
     * The comparison goes through the interface getters, so a heap instance equals a native view
     * that holds the same two ints.
     */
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

    /**
     * Uses the same multiply-by-1000003-then-XOR mixing as the native form, so equal values of
     * either kind hash alike.
     */
    public int hashCode() {
        int result = 1;

        result *= 1000003;
        result ^= Integer.hashCode(getReserved());

        result *= 1000003;
        result ^= Integer.hashCode(getJvmPid());

        return result;
    }
}
