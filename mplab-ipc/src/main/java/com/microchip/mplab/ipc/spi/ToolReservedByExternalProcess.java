/*
 * Unchecked exception that holds only a message, with no cause.
 */
package com.microchip.mplab.ipc.spi;

public class ToolReservedByExternalProcess extends RuntimeException {

    public ToolReservedByExternalProcess(String msg) {
        super(msg);
    }
}
