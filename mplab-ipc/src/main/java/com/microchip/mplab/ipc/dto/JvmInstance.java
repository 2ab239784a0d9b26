/*
 * Declares a record of a process id, a display name capped by annotation at 256 UTF-8 bytes, and a
 * timestamp.
 */
package com.microchip.mplab.ipc.dto;

import java.io.Serializable;

import net.openhft.chronicle.values.MaxUtf8Length;

public interface JvmInstance extends Serializable {

    public int getPid();

    public void setPid(int pid);

    public String getDisplayName();

    public void setDisplayName(@MaxUtf8Length(256) String displayName);

    public long getTimestamp();

    public void setTimestamp(long timestamp);



}
