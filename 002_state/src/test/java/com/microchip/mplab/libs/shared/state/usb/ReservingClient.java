package com.microchip.mplab.libs.shared.state.usb;

import com.microchip.mplab.libs.shared.state.services.ToolReservationManager.ToolReservationResult;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
     * Starts the client with the JDK 17 flags and this JVM's store properties.
     */
    static Process start(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(Arrays.asList(System.getProperty("test.jvm.flags").split(" ")));
        cmd.addAll(Arrays.asList("-Dmplabcomm.store.override=" + System.getProperty("mplabcomm.store.override"),
                "-Dmplabcomm.store.subdir=" + System.getProperty("mplabcomm.store.subdir"),
                "-cp", System.getProperty("java.class.path"), ReservingClient.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }
}
