/*
 * Exercises the file-backed shared map through its builder and per-key context. Two maps opened on
 * one file must see each other's inserts, replaces and removes. Inserting over a present key, or
 * acting on an entry not taken from the context, must be refused. A text key type needs an average
 * key, and a path that cannot be opened as a map is replaced. A lock left by a killed process must
 * either be recovered or end in LockFailedException after the configured retries. Each test first
 * deletes its file, so no run sees data from an earlier one.
 */
package com.microchip.mplab.ipc;

import com.microchip.mplab.ipc.SharedMapChronicle.SharedMapBuilder;
import com.microchip.mplab.ipc.dto.JvmPulse;
import com.microchip.mplab.ipc.dto.ToolReservation;
import com.microchip.mplab.ipc.spi.LockFailedException;
import com.microchip.mplab.ipc.spi.SharedMap;
import com.microchip.mplab.ipc.spi.SharedMapContext.SharedMapEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.microchip.mplab.ipc.spi.SharedMapContext.SharedMapResult.FAILURE;
import static com.microchip.mplab.ipc.spi.SharedMapContext.SharedMapResult.INSERT_FAILURE;
import static com.microchip.mplab.ipc.spi.SharedMapContext.SharedMapResult.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SharedMapChronicleTest {

    /**
     * The path is relative to the working directory, so the files land under the build's target
     * folder.
     */
    private static final Path DIR = Path.of("target", "shared-map-test");

    @BeforeAll
    static void createDir() throws IOException {
        Files.createDirectories(DIR);
    }

    /**
     * Text keys are refused without an average key (see textKeysNeedAnAverageKey), so this helper
     * always passes one.
     */
    private static SharedMap<CharSequence, ToolReservation> openReservations(Path file) throws IOException {
        return SharedMapBuilder.<CharSequence, ToolReservation>of("reservations", file.toFile())
                .keyValue(CharSequence.class, ToolReservation.class).entries(10).averageKey("serial-0001").build();
    }

    private static SharedMap<Integer, JvmPulse> openPulses(Path file) throws IOException {
        return SharedMapBuilder.<Integer, JvmPulse>of("pulses", file.toFile())
                .keyValue(Integer.class, JvmPulse.class).entries(10).build();
    }

    /**
     * The value comes from the map's own newValueInstance, not from a constructor, and carries the
     * given pid as the reserved value that later reads compare.
     */
    private static ToolReservation reservation(SharedMap<CharSequence, ToolReservation> map, int pid) {
        ToolReservation reservation = map.newValueInstance();
        reservation.setReserved(pid);
        return reservation;
    }

    @Test
    void changesUnderTheEntryLockAreSharedThroughTheFile() throws IOException {
        Path file = DIR.resolve("shared.dat");
        Files.deleteIfExists(file);
        // Both handles stay open together, so what one writes must be read back by the other
        // through the shared file.
        try (SharedMap<CharSequence, ToolReservation> map = openReservations(file);
                SharedMap<CharSequence, ToolReservation> other = openReservations(file)) {
            assertEquals(SUCCESS, map.evaluate("A1", ctx -> ctx.insertValue(reservation(map, 11)), null));
            assertEquals(11, other.evaluate("A1", ctx -> ctx.getEntry().getValue().getReserved(), -1));

            assertEquals(SUCCESS, other.evaluate("A1", ctx -> ctx.replaceValue(ctx.getEntry(), reservation(other, 22)), null));
            // forEach hands keys as CharSequence; converting them to String lets the result be
            // compared with Map.of("A1", 22), since CharSequence does not define equality by
            // content.
            Map<String, Integer> seen = new HashMap<>();
            map.forEach((key, value) -> seen.put(key.toString(), value.getReserved()));
            assertEquals(Map.of("A1", 22), seen);
            assertEquals(1, map.size());

            // Removal goes through update, which returns nothing, so the result is checked as
            // emptiness on the other handle.
            map.update("A1", ctx -> ctx.remove(ctx.getEntry()));
            assertTrue(other.isEmpty());
        }
    }

    @Test
    void presentKeysAndForeignEntriesAreRefused() throws IOException {
        Path file = DIR.resolve("refused.dat");
        Files.deleteIfExists(file);
        // An entry built by hand with the same key "A1"; the map must not accept it as the current
        // entry even though the key matches.
        SharedMapEntry<CharSequence, ToolReservation> foreign = new SharedMapEntry<>() {
            @Override
            public ToolReservation getValue() {
                return null;
            }

            @Override
            public CharSequence getKey() {
                return "A1";
            }
        };
        try (SharedMap<CharSequence, ToolReservation> map = openReservations(file)) {
            map.update("A1", ctx -> ctx.insertValue(reservation(map, 1)));

            // A second insert on a present key yields INSERT_FAILURE rather than overwriting, and
            // replace or remove with the foreign entry yields FAILURE; the final read proves the
            // value is still 1 from the first insert.
            assertEquals(INSERT_FAILURE, map.evaluate("A1", ctx -> ctx.insertValue(reservation(map, 2)), null));
            assertEquals(FAILURE, map.evaluate("A1", ctx -> ctx.replaceValue(foreign, reservation(map, 3)), null));
            assertEquals(FAILURE, map.evaluate("A1", ctx -> ctx.remove(foreign), null));
            assertEquals(1, map.evaluate("A1", ctx -> ctx.getEntry().getValue().getReserved(), -1));
        }
    }

    @Test
    void textKeysNeedAnAverageKey() {
        File file = DIR.resolve("no-average-key.dat").toFile();
        assertThrows(IllegalArgumentException.class, () -> SharedMapBuilder.<CharSequence, ToolReservation>of("reservations", file)
                .keyValue(CharSequence.class, ToolReservation.class).entries(10).build());
        // The refusal must come before anything is written, so no file may be left behind.
        assertFalse(file.exists());
    }

    @Test
    void aFileThatCannotBeOpenedIsDeletedAndCreatedAgain() throws IOException {
        Path file = DIR.resolve("unreadable.dat");
        Files.deleteIfExists(file);
        // A directory at the file's path makes the first open fail; the map must still come up
        // empty and leave a regular file in its place.
        Files.createDirectory(file);
        try (SharedMap<Integer, JvmPulse> map = openPulses(file)) {
            assertTrue(map.isEmpty());
            assertTrue(Files.isRegularFile(file));
        }
    }

    /**
     * Leaves the lock of key 1 held by a client process that was killed while holding it.
     */
    private static Path fileWithAbandonedLock(String name) throws Exception {
        Path file = DIR.resolve(name);
        Files.deleteIfExists(file);
        // The holder runs in its own JVM so the lock is taken by another process, as in real use;
        // startJvm merges its stderr into the stream read here.
        Process holder = TestSupport.startJvm(DIR, LockHolder.class.getName(), file.toAbsolutePath().toString());
        try (BufferedReader out = new BufferedReader(new InputStreamReader(holder.getInputStream()))) {
            String line;
            // Reads until the holder reports "locked" or its output ends; either way it is then
            // killed, and the wait of up to 10 seconds lets it exit before the file is reused.
            while ((line = out.readLine()) != null && !line.equals("locked")) {
            }
        } finally {
            holder.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
        return file;
    }

    @Test
    void lockTimeoutsRebuildTheMapAndEndInLockFailedException() throws Exception {
        Path recovered = fileWithAbandonedLock("recovered.dat");
        try (SharedMap<Integer, JvmPulse> map = openPulses(recovered)) {
            // With the default retry count, the update on the abandoned key must succeed after the
            // map is rebuilt, leaving exactly one entry.
            map.update(1, ctx -> ctx.insertValue(map.newValueInstance()));
            assertEquals(1, map.size());
        }

        Path failed = fileWithAbandonedLock("failed.dat");
        String retryCount = SharedMapChronicle.class.getName() + ".retry.count";
        // The property is set before the map is opened and cleared in finally, so only this open
        // sees one retry and later tests keep the default.
        System.setProperty(retryCount, "1");
        try (SharedMap<Integer, JvmPulse> map = openPulses(failed)) {
            LockFailedException ex = assertThrows(LockFailedException.class, () -> map.update(1, ctx -> ctx.insertValue(map.newValueInstance())));
            // The message must name the map file; it is also passed as the assertion message so a
            // failure shows it.
            assertTrue(ex.getMessage().contains(failed.toString()), ex.getMessage());
        } finally {
            System.clearProperty(retryCount);
        }
    }
}
