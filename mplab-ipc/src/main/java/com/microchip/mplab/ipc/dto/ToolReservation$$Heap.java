package com.microchip.mplab.ipc.dto;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesMarshallable;
import net.openhft.chronicle.bytes.BytesOut;
import net.openhft.chronicle.values.Copyable;

/**
 * Keeps the values in plain Java fields. Its equals and hashCode match the native form, so the two
 * forms compare equal when their values match.
 */
public class ToolReservation$$Heap implements ToolReservation, Copyable<ToolReservation>, BytesMarshallable {
    // primitive types only
    private int __fieldreserved;
    // primitive types only
    private int __fieldjvmPid;

    public int getReserved() {
        int raw__fieldreservedValue;
        raw__fieldreservedValue = __fieldreserved;

        return raw__fieldreservedValue;
    }

    public void setReserved(int _reserved) {
        __fieldreserved = _reserved;
    }

    public int getJvmPid() {
        int raw__fieldjvmPidValue;
        raw__fieldjvmPidValue = __fieldjvmPid;

        return raw__fieldjvmPidValue;
    }

    public void setJvmPid(int _jvmPid) {
        __fieldjvmPid = _jvmPid;
    }

    public void copyFrom(ToolReservation from) {
        int reservedCopy;
        reservedCopy = from.getReserved();

        this.__fieldreserved = reservedCopy;
        int jvmPidCopy;
        jvmPidCopy = from.getJvmPid();

        this.__fieldjvmPid = jvmPidCopy;
    }

    /**
     * Writes reserved and then jvmPid as 4-byte ints. readMarshallable must read them back in the
     * same order.
     */
    public void writeMarshallable(BytesOut bytes) {
        bytes.writeInt(getReserved());

        bytes.writeInt(getJvmPid());
    }

    public void readMarshallable(BytesIn bytes) {
        this.__fieldreserved = bytes.readInt();

        this.__fieldjvmPid = bytes.readInt();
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

    /**
     * Starts at 1, then for each field, reserved first, multiplies by 1000003 and XORs in the
     * field. For example, both fields 0 gives 1 * 1000003 * 1000003, wrapped to the int range.
     */
    public int hashCode() {
        int result;
        result = 1;

        result *= 1000003;
        result ^= Integer.hashCode(getReserved());

        result *= 1000003;
        result ^= Integer.hashCode(getJvmPid());

        return result;
    }
}
