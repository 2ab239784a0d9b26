/*
 * Declares a watcher record of a pid and a path, with the path capped by annotation at 250 UTF-8
 * bytes.
 */
package com.microchip.mplab.ipc.dto;

import java.io.Serializable;

import net.openhft.chronicle.values.MaxUtf8Length;

public interface JvmWatcher extends Serializable {

    public int getWatcherPid();

    public void setWatcherPid(int watcherPid);

    public String getWatcherPath();

    public void setWatcherPath(
            @MaxUtf8Length(250) String watcherPath);

}
