/*
 * Declares what a callback may do with one key: read its entry; insert, replace or remove a value,
 * each returning a SharedMapResult; and inspect whether a lock is held, along with the recorded
 * lock state, exception and failed lock count.
 */
package com.microchip.mplab.ipc.spi;

/**
 * This interface defines what can be done with a specific SharedMap context
 *
 */
public interface SharedMapContext<K, V> {

    SharedMapEntry<K, V> getEntry();

    SharedMapResult replaceValue(SharedMapEntry<K, V> entry, V value);

    SharedMapResult insertValue(V value);

    SharedMapResult remove(SharedMapEntry<K, V> entry);

    boolean hasLock();

    SharedMapContextState getContextState();

    /**
     * An insertion failure is reported as its own outcome, separate from the general FAILURE.
     */
    enum SharedMapResult {
        INSERT_FAILURE, FAILURE, SUCCESS
    }

    interface SharedMapEntry<K, V> {

        V getValue();

        K getKey();

    }

    interface SharedMapContextState {

        Exception getException();

        ContextLockState getLockState();

        int getFailedLockCount();

        enum ContextLockState {
            UNLOCKED, ACQUIRED_LOCK, FAILED_TO_LOCK
        }

    }

}
