/*
 * Tests the decision JavaWatcherManager makes on startup: keep the installed watcher jar, or
 * replace it. Each test writes a version-info.properties and a placeholder jar text into this
 * class's own store folder. Some tests also record live processes as the watcher and as clients in
 * the shared maps. Each test then builds and closes a manager and checks isReadyToStart, the error
 * message, the jar content and which data files remain. Processes started by sleeper are collected
 * and killed after each test.
 */
package com.microchip.mplab.libs.shared.state.jvm;

import com.microchip.mplab.ipc.TestSupport;
import com.microchip.mplab.ipc.dto.JvmInstance;
import com.microchip.mplab.ipc.dto.JvmWatcher;
import com.microchip.mplab.ipc.spi.SharedMap;
import com.microchip.mplab.ipc.util.SharedStatePaths;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WatcherVersionCheckTest {

    static {
        // Static initializers run in textual order, so this property is set before PATHS below
        // calls SharedStatePaths.getDefault, keeping this class's store apart from other test
        // classes.
        System.setProperty("mplabcomm.store.subdir", "watcher-version-test");
    }

    private static final SharedStatePaths PATHS = SharedStatePaths.getDefault();
    /**
     * Written as the jar's content so that jarReplaced can detect a replacement by the content no
     * longer being equal to this text.
     */
    private static final String OLD_JAR = "an installed jar of another version";
    private final List<Process> processes = new ArrayList<>();

    @BeforeEach
    void emptyStoreFolder() throws IOException {
        // Every test starts from an empty store, so records and files left by an earlier test
        // cannot change the decision.
        TestSupport.freshDir(PATHS.getMplabcommDir());
    }

    @AfterEach
    void stopProcesses() {
        processes.forEach(Process::destroyForcibly);
    }

    /**
     * Installs a jar and a version-info.properties with the given watcher and JvmWatcher data
     * versions; the other versions are those of this client.
     */
    private static void install(String watcherVersion, String watcherDataVersion) throws IOException {
        // Starts from the properties bundled next to JavaWatcherManager so every other version
        // equals this client's; only the watcher version and the JvmWatcher data version are
        // overwritten.
        Properties props = new Properties();
        try (InputStream runtime = JavaWatcherManager.class.getResourceAsStream("resources/version-info.properties")) {
            props.load(runtime);
        }
        props.setProperty("jvm-watcher-version", watcherVersion);
        props.setProperty("com.microchip.mplab.ipc.dto.JvmWatcher.version", watcherDataVersion);
        try (var out = Files.newOutputStream(PATHS.getVersionInfo())) {
            props.store(out, null);
        }
        Files.writeString(PATHS.getJvmWatcherJar(), OLD_JAR);
    }

    private int sleeper() throws IOException {
        // A real process that lives for 60 seconds, so its PID reads as alive until stopProcesses
        // kills it; the PID is narrowed to int to match the PIDs stored in the shared maps.
        Process process = new ProcessBuilder("sleep", "60").start();
        processes.add(process);
        return (int) process.pid();
    }

    /**
     * Records a running process as the leading watcher and the others as live clients.
     */
    private static void running(int watcherPid, int... clientPids) throws IOException {
        // The maps are opened and closed here, before the manager under test opens them itself.
        try (SharedMap<CharSequence, JvmWatcher> watcher = TestSupport.openWatcher(PATHS.getMplabcommDir());
                SharedMap<Integer, JvmInstance> instances = TestSupport.openInstances(PATHS.getMplabcommDir())) {
            // Writes the single "JvmWatcher" record with the given PID and the installed jar's
            // path, which is what the manager reads to find a running watcher.
            watcher.update("JvmWatcher", ctx -> {
                JvmWatcher record = watcher.newValueInstance();
                record.setWatcherPid(watcherPid);
                record.setWatcherPath(PATHS.getJvmWatcherJar().toString());
                ctx.insertValue(record);
            });
            for (int pid : clientPids) {
                instances.update(pid, ctx -> {
                    JvmInstance instance = instances.newValueInstance();
                    instance.setPid(pid);
                    ctx.insertValue(instance);
                });
            }
        }
    }

    private static JavaWatcherManager start() {
        // The manager is closed at once; the tests only read the outcome of its version check from
        // it afterwards.
        JavaWatcherManager manager = JavaWatcherManager.JavaWatcherManagerBuilder.create().build();
        manager.close();
        return manager;
    }

    private static boolean jarReplaced() throws IOException {
        // Counts as replaced only when both hold: the jar no longer has the placeholder text and
        // the version file now names watcher 1.0.0.
        return !Files.readString(PATHS.getJvmWatcherJar(), StandardCharsets.ISO_8859_1).equals(OLD_JAR)
                && Files.readString(PATHS.getVersionInfo()).contains("jvm-watcher-version=1.0.0");
    }

    @Test
    void twoThreadsAskingForTheDefaultAtOnceGetOneManager() throws Exception {
        // The barrier releases both threads together so their getDefault calls race; assertSame
        // shows that only one default manager came out of the race, and it is then closed.
        CyclicBarrier together = new CyclicBarrier(2);
        Callable<JavaWatcherManager> getDefault = () -> {
            together.await();
            return JavaWatcherManager.getDefault();
        };
        ExecutorService callers = Executors.newFixedThreadPool(2);
        List<Future<JavaWatcherManager>> managers = callers.invokeAll(List.of(getDefault, getDefault));
        callers.shutdown();
        assertSame(managers.get(0).get(), managers.get(1).get());
        managers.get(0).get().close();
    }

    @Test
    void theSameVersionIsUsedAsItIsAndAnotherOneIsReplaced() throws IOException {
        // With the same watcher version the jar is used as it is; with 0.9.0 it is replaced even
        // though the JvmWatcher data version still matches.
        install("1.0.0", "1.0.0");
        assertTrue(start().isReadyToStart());
        assertFalse(jarReplaced());

        install("0.9.0", "1.0.0");
        assertTrue(start().isReadyToStart());
        assertTrue(jarReplaced());
    }

    @Test
    void incompatibleDataFilesAreDeletedBeforeTheJarIsReplaced() throws IOException {
        // A differing JvmWatcher data version (0.9.0) makes the reservations store a file of
        // another schema, so it must be gone once the new jar is in place.
        install("0.9.0", "0.9.0");
        Files.writeString(PATHS.getToolReservationsStorage(), "data of another schema");

        assertTrue(start().isReadyToStart());
        assertFalse(Files.exists(PATHS.getToolReservationsStorage()));
        assertTrue(jarReplaced());
    }

    @Test
    void aRunningWatcherIsKilledOnlyWhenNoClientRuns() throws Exception {
        install("0.9.0", "1.0.0");
        // The client's sleeper is started first, so it is processes index 0 and the watcher is
        // index 1.
        int client = sleeper();
        running(sleeper(), client);
        JavaWatcherManager kept = start();
        assertTrue(kept.isReadyToStart());
        // While a client runs, the manager still reports ready but leaves the old watcher and jar
        // alone and names the blocking PIDs in its error message.
        assertEquals("Found 1 running clients, PIDs: [" + client + "]", kept.getErrorMessage());
        assertFalse(jarReplaced());

        // Waiting for the client's exit makes sure its PID reads as dead before the next start
        // checks for clients.
        processes.get(0).destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        assertTrue(start().isReadyToStart());
        // The recorded watcher process only exits because the manager ended it, so this wait
        // returns true only if the kill happened.
        assertTrue(processes.get(1).waitFor(30, TimeUnit.SECONDS), "old watcher killed");
        assertTrue(jarReplaced());
    }
}
