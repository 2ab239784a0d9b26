/*
 * Tests run in Order-annotation sequence and share state: the manager created in startClient, the
 * tools it holds and the running watcher carry from one test to the next, so running one test
 * alone or reordering them changes the results. A handler on JavaWatcherManager's logger collects
 * messages so a test can wait for the watcher's readiness. Helpers read the watcher PID and this
 * JVM's pulse straight from the shared maps. ReservingClient runs in a separate JVM as another
 * client.
 */
package com.microchip.mplab.libs.shared.state.usb;

import com.microchip.mplab.ipc.TestSupport;
import com.microchip.mplab.ipc.dto.JvmPulse;
import com.microchip.mplab.ipc.dto.JvmWatcher;
import com.microchip.mplab.ipc.spi.SharedMap;
import com.microchip.mplab.ipc.util.SharedStatePaths;
import com.microchip.mplab.libs.shared.state.jvm.JavaWatcherManager;
import com.microchip.mplab.libs.shared.state.services.ToolReservationManager.ToolReservationResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * This JVM is the first client; it launches the real watcher from the installed jar.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReservationManagerTest {

    static {
        // Must run before PATHS below is computed, so every test here uses this store folder.
        System.setProperty("mplabcomm.store.subdir", "reservation-manager-test");
    }

    private static final SharedStatePaths PATHS = SharedStatePaths.getDefault();
    /**
     * PIDs are stored as int in the shared maps, so the long PID is narrowed.
     */
    private static final int OWN_PID = (int) ProcessHandle.current().pid();
    /**
     * A thread-safe list, since log records may be published from other threads while a test reads
     * it.
     */
    private static final List<String> WATCHER_LOG = new CopyOnWriteArrayList<>();
    private static ReservationManager manager;

    @BeforeAll
    static void startClient() throws IOException {
        // Emptied before the manager exists, so the jar and version file checked in the first test
        // can only come from this run.
        TestSupport.freshDir(PATHS.getMplabcommDir());
        // Nothing is buffered, so flush and close have nothing to do; publish keeps only the
        // message text.
        Logger.getLogger(JavaWatcherManager.class.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                WATCHER_LOG.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // Creating the manager is the only step before the first test, so it is what installs the
        // jar and brings up the watcher that test checks.
        manager = new ReservationManager();
    }

    private static int watcherPid() throws IOException {
        try (SharedMap<CharSequence, JvmWatcher> watcher = TestSupport.openWatcher(PATHS.getMplabcommDir())) {
            return JavaWatcherManager.getWatcherPid(watcher);
        }
    }

    private static long ownPulse() throws IOException {
        try (SharedMap<Integer, JvmPulse> pulses = TestSupport.openPulses(PATHS.getMplabcommDir())) {
            // Returns this JVM's pulse timestamp in milliseconds, or -1 both when the entry is
            // missing and as evaluate's default.
            return pulses.evaluate(OWN_PID, ctx -> ctx.getEntry() == null ? -1L : ctx.getEntry().getValue().getEpochTimestampMs(), -1L);
        }
    }

    /**
     * Runs a second client process and returns its output lines up to its result.
     */
    private static String[] secondClient(Process client) throws IOException {
        // Skips output until a line starting with "result " and returns it with the next line,
        // which ReservingClient prints as its "thrown" line; if output ends first, both elements
        // are null.
        BufferedReader out = new BufferedReader(new InputStreamReader(client.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("result ")) {
        }
        return new String[]{line, out.readLine()};
    }

    @Test
    @Order(1)
    void startInstallsTheWatcherJarAndWaitsUntilItIsReady() throws Exception {
        assertTrue(Files.size(PATHS.getJvmWatcherJar()) > 0);
        assertTrue(Files.exists(PATHS.getVersionInfo()));
        // Waits up to 60 seconds for the "Watcher took " message, taken here as the watcher being
        // ready; on failure the collected log is shown.
        assertTrue(TestSupport.within(60_000, () -> WATCHER_LOG.stream().anyMatch(message -> message.startsWith("Watcher took "))), WATCHER_LOG::toString);
        assertTrue(ProcessHandle.of(watcherPid()).map(ProcessHandle::isAlive).orElse(false));
    }

    @Test
    @Order(2)
    void aReservedToolIsRefusedToOtherClientsUntilItsHolderIsGone() throws Exception {
        assertTrue(manager.reserveTool("A1").succeeded());
        // Reserving the same tool again from its holder succeeds and reports this JVM's PID.
        ToolReservationResult again = manager.reserveTool("A1");
        assertTrue(again.succeeded());
        assertEquals(OWN_PID, again.getPid());
        JavaWatcherManager watcherManager = JavaWatcherManager.getDefault();
        // Holding a reservation registers this JVM as a running client, and its pulse timestamp
        // must advance within 5 seconds; a read failure counts as not yet advanced.
        assertTrue(watcherManager.isMplabClientRunning(OWN_PID));
        long firstPulse = ownPulse();
        assertTrue(TestSupport.within(5_000, () -> {
            try {
                return ownPulse() > firstPulse;
            } catch (IOException ex) {
                return false;
            }
        }), "pulse renewed");

        Process refused = ReservingClient.start("A1");
        String[] lines = secondClient(refused);
        // The other JVM is refused A1 with this JVM's PID, and throwOnError then throws
        // ToolReservedByExternalProcess.
        assertEquals("result false " + OWN_PID + " The tool with serial number A1 is in use by another client.", lines[0]);
        assertTrue(lines[1].startsWith("thrown ToolReservedByExternalProcess"), lines[1]);
        assertTrue(refused.waitFor(60, TimeUnit.SECONDS));

        // B2 held by another process blocks this JVM until that process is killed and the watcher
        // drops it as a live client; only then does this JVM get B2.
        Process holder = ReservingClient.start("B2", "hold");
        String[] held = secondClient(holder);
        assertTrue(held[0].startsWith("result true " + holder.pid()), held[0]);
        assertFalse(manager.reserveTool("B2").succeeded());
        holder.destroyForcibly().waitFor();
        assertTrue(TestSupport.within(10_000, () -> !watcherManager.isMplabClientRunning((int) holder.pid())), "holder reaped");
        ToolReservationResult taken = manager.reserveTool("B2");
        assertTrue(taken.succeeded());
        assertEquals(OWN_PID, taken.getPid());
    }

    @Test
    @Order(3)
    void releaseTellsWhetherAReservationWasRemoved() throws Exception {
        // releaseTool returns true only for the first release of a tool actually held.
        assertTrue(manager.releaseTool("B2"));
        assertFalse(manager.releaseTool("B2"));
        assertFalse(manager.releaseTool("never-reserved"));
        assertTrue(JavaWatcherManager.getDefault().isMplabClientRunning(OWN_PID), "A1 is still held");

        // Releasing the last held tool ends this JVM's client registration and removes its pulse
        // entry.
        assertTrue(manager.releaseTool("A1"));
        assertFalse(JavaWatcherManager.getDefault().isMplabClientRunning(OWN_PID));
        assertEquals(-1L, ownPulse());
    }

    @Test
    @Order(4)
    void closeDeletesTheReservationStoreOnlyWhenEmpty() throws Exception {
        Path store = PATHS.getToolReservationsStorage();
        ReservationManager holding = new ReservationManager();
        // Closing a manager that still holds C3 leaves the store file in place.
        holding.reserveTool("C3");
        holding.close();
        assertTrue(Files.exists(store));

        ReservationManager releasing = new ReservationManager();
        // Once C3 is released and both remaining managers are closed, no reservation is left and
        // the store file is deleted.
        releasing.releaseTool("C3");
        releasing.close();
        manager.close();
        assertFalse(Files.exists(store));
    }

    @Test
    @Order(5)
    void closingTheWatcherManagerEndsTheWatcher() throws Exception {
        ProcessHandle watcher = ProcessHandle.of(watcherPid()).orElseThrow();
        JavaWatcherManager.getDefault().close();
        // The watcher may already have exited, or else it gets up to 30 seconds; the live JVM
        // store must be gone after close.
        assertTrue(watcher.onExit().isDone() || TestSupport.within(30_000, () -> !watcher.isAlive()));
        assertFalse(Files.exists(PATHS.getLiveJvmsStorage()));
    }
}
