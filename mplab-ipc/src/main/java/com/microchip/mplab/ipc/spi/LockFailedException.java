/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.microchip.mplab.ipc.spi;

public class LockFailedException extends RuntimeException {

    public LockFailedException(String msg) {
        super(msg);
    }
}
