package com.microchip.mplab.libs.shared.state.usb;

import com.microchip.mplab.ipc.TestSupport;
import com.microchip.mplab.ipc.util.SharedStatePaths;
import com.microchip.mplab.libs.shared.state.services.ToolReservationManager.ToolReservationResult;

import java.io.IOException;

/**
 * A second client process: reserves the serial number given as first argument, prints the result
 * and then holds the reservation until killed ("hold") or exits.
 */
public class ReservingClient {

    public static void main(String[] args) throws Exception {
        ToolReservationResult result = new ReservationManager().reserveTool(args[0]);
        System.out.println("result " + result.succeeded() + " " + result.getPid() + " " + result.getMessage());
        String thrown = "nothing";
        try {
            result.throwOnError();
        } catch (RuntimeException ex) {
            thrown = ex.getClass().getSimpleName() + ": " + ex.getMessage();
        }
        System.out.println("thrown " + thrown);
        if (args.length > 1) {
            Thread.sleep(Long.MAX_VALUE);
        }
        System.exit(0);
    }

    /**
     * Starts the client on this JVM's store folder.
     */
    static Process start(String... args) throws IOException {
        return TestSupport.startJvm(SharedStatePaths.getDefault().getMplabcommDir(), ReservingClient.class.getName(), args);
    }
}
