package com.microchip.mplab.ipc;

import com.microchip.mplab.ipc.SharedMapChronicle.SharedMapBuilder;
import com.microchip.mplab.ipc.dto.JvmPulse;
import com.microchip.mplab.ipc.spi.SharedMap;

import java.io.File;

/**
 * A client process that takes the lock of key 1 in the map file given as argument and holds it
 * until it is killed.
 */
public class LockHolder {

    public static void main(String[] args) throws Exception {
        SharedMap<Integer, JvmPulse> map = SharedMapBuilder.<Integer, JvmPulse>of("lock-holder", new File(args[0]))
                .keyValue(Integer.class, JvmPulse.class).entries(10).build();
        map.update(1, ctx -> {
            System.out.println("locked");
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
    }
}
