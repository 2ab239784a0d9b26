/*
 * Holds a watcher's path and pid in heap fields and writes or reads them on a byte stream as a
 * UTF-8 path followed by an int pid. The stream has no field tags, so both methods must keep that
 * order. equals and hashCode work by field value, and equals accepts any JvmWatcher.
 */
package com.microchip.mplab.ipc.dto;

import net.openhft.chronicle.bytes.BytesIn;
import net.openhft.chronicle.bytes.BytesMarshallable;
import net.openhft.chronicle.bytes.BytesOut;
import net.openhft.chronicle.values.CharSequences;
import net.openhft.chronicle.values.Copyable;

public class JvmWatcher$$Heap
implements JvmWatcher, Copyable<JvmWatcher>, BytesMarshallable {
    private String watcherPath = "";
    /**
     * Reused decode buffer for readMarshallable; its content is copied into a new String before
     * storing.
     */
    private final StringBuilder watcherPathBuilder = new StringBuilder(250);
    private int watcherPid;

    public JvmWatcher$$Heap() {
    }

    @Override
    public String getWatcherPath() {
        return this.watcherPath;
    }

    @Override
    public void setWatcherPath(String watcherPath) {
        this.watcherPath = watcherPath;
    }

    @Override
    public int getWatcherPid() {
        return this.watcherPid;
    }

    @Override
    public void setWatcherPid(int watcherPid) {
        this.watcherPid = watcherPid;
    }

    @Override
    public void copyFrom(JvmWatcher from) {
        this.setWatcherPath(from.getWatcherPath());
        this.watcherPid = from.getWatcherPid();
    }

    @Override
    public void writeMarshallable(BytesOut bytes) {
        bytes.writeUtf8(this.watcherPath);
        bytes.writeInt(this.getWatcherPid());
    }

    @Override
    public void readMarshallable(BytesIn bytes) {
        // A false result from readUtf8 stands for a null path, which is stored as null.
        this.setWatcherPath(bytes.readUtf8(this.watcherPathBuilder) ? this.watcherPathBuilder.toString() : null);
        this.watcherPid = bytes.readInt();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof JvmWatcher)) {
            return false;
        }
        JvmWatcher other = (JvmWatcher)obj;
        if (!CharSequences.equals(this.watcherPath, other.getWatcherPath())) {
            return false;
        }
        if (this.getWatcherPid() != other.getWatcherPid()) {
            return false;
        }
        return true;
    }

    /**
     * Same steps as the native form: start at 1, then multiply by 1000003 and XOR in the path
     * hash, then do the same for the pid.
     */
    public int hashCode() {
        int hashCode = 1;
        hashCode *= 1000003;
        hashCode ^= CharSequences.hashCode(this.watcherPath);
        hashCode *= 1000003;
        hashCode ^= Integer.hashCode(this.getWatcherPid());
        return hashCode;
    }
}
