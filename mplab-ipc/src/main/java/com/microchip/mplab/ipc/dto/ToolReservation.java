/*
 * Declares a tool reservation's two int properties, reserved and jvmPid.
 */
package com.microchip.mplab.ipc.dto;

public interface ToolReservation {
    int getReserved();

    void setReserved(int reserved);

    int getJvmPid();

    void setJvmPid(int jvmPid);
}
