/*
 * Declares a single epoch timestamp in milliseconds with its getter and setter.
 */
package com.microchip.mplab.ipc.dto;

import java.io.Serializable;

public interface JvmPulse extends Serializable {
    
    public long getEpochTimestampMs();

    public void setEpochTimestampMs(long epochTimestampMs);

}
