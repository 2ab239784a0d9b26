/*
 * Runs WatcherDataStore in the test JVM against the same three store files that clients open,
 * written here through TestSupport's maps. Tests register clients and pulses, start the store with
 * a timeout in seconds, and poll with TestSupport.within until its sweeps show the expected state.
 * Dead clients, and those whose last pulse is older than the timeout, must leave both stores.
 * Pulses present at start are dropped and the test JVM is recorded as leader, while a watcher on a
 * socket gives way to a registered live leader. Child processes supply live and dead PIDs and are
 * destroyed after each test.
 */
package com.microchip.mplab.jvm.watcher;

import com.microchip.mplab.ipc.TestSupport;
import com.microchip.mplab.ipc.dto.JvmInstance;
import com.microchip.mplab.ipc.dto.JvmPulse;
import com.microchip.mplab.ipc.dto.JvmWatcher;
import com.microchip.mplab.ipc.spi.SharedMap;
import com.microchip.mplab.ipc.util.JvmUtil;
import com.microchip.mplab.jvm.watcher.WatcherDataStore.RunState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WatcherDataStoreTest {

    /**
     * The test JVM is the watcher here, so this PID is the leader expected in the record.
     */
    private static final int OWN_PID = (int) ProcessHandle.current().pid();
    /**
     * Children started by livePid, destroyed in closeAll so no sleep process outlives its test.
     */
    private final Set<Process> processes = new HashSet<>();
    private Path dir;
    private SharedMap<Integer, JvmInstance> instances;
    private SharedMap<CharSequence, JvmWatcher> watcher;
    private SharedMap<Integer, JvmPulse> pulses;
    private WatcherDataStore store;

    /**
     * Opens the three stores as a client does, in a fresh folder for the test.
     */
    private void openClientStores(TestInfo test) throws IOException {
        dir = TestSupport.freshDir(Path.of("target", "watcher-store-test", test.getTestMethod().get().getName()));
        instances = TestSupport.openInstances(dir);
        watcher = TestSupport.openWatcher(dir);
        pulses = TestSupport.openPulses(dir);
    }

    /**
     * The builder takes the same three file names the clients use, so the store and the test's
     * maps share data; each store gets a fresh INITIALIZED state.
     */
    private WatcherDataStore.WatcherDataStoreBuilder builder(int timeoutSeconds) {
        return WatcherDataStore.WatcherDataStoreBuilder.of(dir.resolve("live-jvms.dat"), dir.resolve("jvm-watcher.dat"), dir.resolve("jvm-pulse.dat"))
                .timeoutSeconds(timeoutSeconds)
                .watcherState(new AtomicReference<>(RunState.INITIALIZED))
                .withJvmUtil(JvmUtil.getDefault());
    }

    /**
     * Kept in the field so closeAll closes it even when the test fails.
     */
    private WatcherDataStore startStore(int timeoutSeconds) throws IOException {
        store = builder(timeoutSeconds).create();
        store.start();
        return store;
    }

    @AfterEach
    void closeAll() throws IOException {
        // The store is closed before the client maps; it is null when a test never started one.
        if (store != null) {
            store.close();
        }
        for (SharedMap<?, ?> map : new SharedMap<?, ?>[]{instances, watcher, pulses}) {
            map.close();
        }
        processes.forEach(Process::destroyForcibly);
    }

    private int livePid() throws IOException {
        // "sleep 60" stays alive longer than any test waits, so its PID counts as a live process.
        Process process = new ProcessBuilder("sleep", "60").start();
        processes.add(process);
        return (int) process.pid();
    }

    private static int deadPid() throws Exception {
        // The child has exited by the time its PID is returned, so the PID has no running process
        // behind it.
        Process process = new ProcessBuilder("true").start();
        process.waitFor();
        return (int) process.pid();
    }

    private void register(int pid) {
        instances.update(pid, ctx -> {
            JvmInstance instance = instances.newValueInstance();
            instance.setPid(pid);
            instance.setDisplayName(pid + "@test");
            instance.setTimestamp(System.currentTimeMillis());
            ctx.insertValue(instance);
        });
    }

    private void pulse(int pid, long epochMs) {
        pulses.update(pid, ctx -> {
            JvmPulse pulse = pulses.newValueInstance();
            pulse.setEpochTimestampMs(epochMs);
            ctx.insertValue(pulse);
        });
    }

    private void recordWatcher(int pid) {
        // Written under the fixed key "JvmWatcher", the one key the leader record is read from.
        watcher.update("JvmWatcher", ctx -> {
            JvmWatcher record = watcher.newValueInstance();
            record.setWatcherPid(pid);
            record.setWatcherPath("other-watcher.jar");
            ctx.insertValue(record);
        });
    }

    private int recordedWatcherPid() {
        // Returns -1 when no leader record exists.
        return watcher.evaluate("JvmWatcher", ctx -> ctx.getEntry() == null ? -1 : ctx.getEntry().getValue().getWatcherPid(), -1);
    }

    private static <V> Set<Integer> keys(SharedMap<Integer, V> map) {
        Set<Integer> keys = new HashSet<>();
        map.forEach((key, value) -> keys.add(key));
        return keys;
    }

    @Test
    void deadAndSilentClientsAreRemovedFromBothStores(TestInfo test) throws Exception {
        openClientStores(test);
        int dead = deadPid();
        int silent = livePid();
        int pulsing = livePid();
        for (int pid : new int[]{dead, silent, pulsing}) {
            register(pid);
        }
        // Pulses for the other two are written only after start, because start drops the pulses it
        // finds; the dead client's pulse is dropped then.
        pulse(dead, 0L);
        startStore(30);
        long now = System.currentTimeMillis();
        // 31 000 ms is one second past the 30 s timeout, so this client counts as silent even
        // though its process still runs; the current pulse keeps the third client.
        pulse(silent, now - 31_000);
        pulse(pulsing, now);

        // Removal runs in the background, so the test polls for up to 10 seconds until only the
        // pulsing client remains.
        assertTrue(TestSupport.within(10_000, () -> keys(instances).equals(Set.of(pulsing))), () -> "registered: " + keys(instances));
        assertEquals(Set.of(pulsing), keys(pulses));
    }

    @Test
    void stalePulsesAreDroppedAndTheLeaderIsRecordedAtStart(TestInfo test) throws Exception {
        openClientStores(test);
        int client = livePid();
        register(client);
        pulse(client, System.currentTimeMillis());
        // a leader that crashed while still registered
        int crashedWatcher = deadPid();
        register(crashedWatcher);
        // The record names a PID that is registered but no longer running, so the new store must
        // take over the leader record and drop that stale instance.
        recordWatcher(crashedWatcher);

        WatcherDataStore started = startStore(60);

        assertTrue(TestSupport.within(10_000, started::isReady));
        assertEquals(OWN_PID, recordedWatcherPid());
        // The path recorded with the leader must be the store's own jar path.
        assertEquals(WatcherDataStore.getJarPath(), watcher.evaluate("JvmWatcher", ctx -> ctx.getEntry().getValue().getWatcherPath(), null));
        assertEquals(Set.of(), keys(pulses));
        assertEquals(Set.of(client), keys(instances));
    }

    @Test
    void aWatcherGivesWayToARegisteredLiveLeader(TestInfo test) throws Exception {
        openClientStores(test);
        // A running process, recorded as leader and registered as a client, makes the new store
        // yield.
        int leader = livePid();
        register(leader);
        recordWatcher(leader);

        // on a socket, start() returns once the socket task has ended
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket is only bound and never accepts a connection.
            store = builder(60).socketPort(peer.getLocalPort()).serverHostname(InetAddress.getLoopbackAddress().getHostAddress()).create();
            store.start();
        }
        // Giving way leaves the store closed and the leader record unchanged.
        assertTrue(store.isClosed());
        assertEquals(leader, recordedWatcherPid());
    }
}
