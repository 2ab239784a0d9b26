/*
 * Tests ReservationManager when its store folder cannot be opened, by placing a plain file where
 * the folder should be. Reservations are then tried three ways: under the default policy, with the
 * strict property set, and with the bypass property set.
 */
package com.microchip.mplab.libs.shared.state.usb;

import com.microchip.mplab.ipc.util.SharedStatePaths;
import com.microchip.mplab.libs.shared.state.services.ToolReservationManager.ToolReservationResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReservationFallbackTest {

    static {
        // Set before any SharedStatePaths lookup so this class uses its own store folder.
        System.setProperty("mplabcomm.store.subdir", "fallback-test");
    }

    private static ToolReservationResult reserveWith(String property) {
        // The property is set only for this one reservation and cleared in finally, so a failing
        // reserve cannot leave the policy on for later calls.
        System.setProperty(property, "true");
        try {
            return new ReservationManager().reserveTool("A1");
        } finally {
            System.clearProperty(property);
        }
    }

    @Test
    void unusableStoresGrantOrRefuseByPolicyAndBypassSkipsThem() throws IOException {
        Path folder = SharedStatePaths.getDefault().getMplabcommDir();
        // The parent is created and any old file or empty folder removed, so that writing a
        // regular file at the folder's path makes opening the shared data files fail.
        Files.createDirectories(folder.getParent());
        Files.deleteIfExists(folder);
        Files.writeString(folder, "a file where the store folder should be");

        // By default the failure still grants the reservation; the message names the folder and
        // carries the text of the underlying failure.
        ToolReservationResult granted = new ReservationManager().reserveTool("A1");
        assertTrue(granted.succeeded());
        assertTrue(granted.getMessage().startsWith("The shared data files in " + folder + " could not be opened, so the tool is reserved"), granted.getMessage());
        assertTrue(granted.getMessage().contains("Could not use the shared data files"), granted.getMessage());

        // With the strict property the same failure refuses the reservation instead.
        ToolReservationResult refused = reserveWith(ReservationManager.IPC_TOOL_RESERVATION_MUTEX_STRICT);
        assertFalse(refused.succeeded());
        assertTrue(refused.getMessage().startsWith("Tool reservation refused: the shared data files in " + folder), refused.getMessage());

        // With bypass the store is not consulted at all, so the message only names the property
        // and the serial number.
        ToolReservationResult bypassed = reserveWith(ReservationManager.IPC_TOOL_RESERVATION_MUTEX_BYPASS);
        assertTrue(bypassed.succeeded());
        assertEquals("ipc.tool.reservation.mutex.bypass enabled, not checking IPC mutex for A1", bypassed.getMessage());
    }
}
