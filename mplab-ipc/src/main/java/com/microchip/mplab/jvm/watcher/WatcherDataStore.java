/*
 * Keeps three shared maps (JVM instances and pulses keyed by PID, and a single watcher record)
 * free of PIDs whose process is gone or whose last pulse is older than a timeout. The builder
 * opens the maps, clears every existing pulse entry and returns the store. start() then runs
 * watchJvms every 500 ms on a two-thread pool. When a socket client exists, it also runs
 * watchSocket on the same pool and blocks until that ends. The two tasks coordinate only through a
 * shared AtomicReference RunState: the first successful watch pass sets READY, which releases the
 * socket loop, and the socket loop sets SOCKET_CLOSED when it stops. On its first pass the watch
 * task claims the watcher record; if another live process holds it, close() cancels both tasks,
 * closes the maps and deletes the file of any map left empty.
 */
package com.microchip.mplab.jvm.watcher;

import com.microchip.mplab.ipc.SharedMapChronicle.SharedMapBuilder;
import com.microchip.mplab.ipc.dto.JvmInstance;
import com.microchip.mplab.ipc.dto.JvmPulse;
import com.microchip.mplab.ipc.dto.JvmWatcher;
import com.microchip.mplab.ipc.spi.SharedMap;
import com.microchip.mplab.ipc.spi.SharedMapContext;
import com.microchip.mplab.ipc.util.JvmUtil;
import com.microchip.mplab.ipc.util.SharedStatePaths;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Monitors the jvm-instances store and the jvm-pulses store to remove any PIDs
 * that have either terminated or have not pulsed in the time specified by the
 * timeout. It is also responsible for creating and deleting files when they are
 * first created or no longer used.
 */
public class WatcherDataStore {

    /**
     * The single key under which the watcher record is read and written in the jvm-watcher map by
     * shouldWatch.
     */
    private static final String WATCHER_NAME = JvmWatcher.class.getSimpleName();
    
    private static final Logger LOGGER = Logger.getLogger(WatcherDataStore.class.getName());

    /**
     * Turns the code source location of this class into a filesystem path, which
     * createNewJvmWatcher stores as the watcher path. If the location URL cannot become a URI, it
     * falls back to an unknown.jar name under the shared state directory, so a path is still
     * recorded.
     */
    static String getJarPath() {
        try {
            return new File(
                WatcherDataStore.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()
            ).getPath();
        } catch (URISyntaxException ex) {
            LOGGER.severe(() -> "Could not get JAR path: " + ex);
            return SharedStatePaths.getDefault().getMplabcommDir().resolve("unknown.jar").toString();
        }
        
    }

    /**
     * Seconds without a pulse before a live PID is removed; the builder sets 60 when none is
     * given.
     */
    private int timeoutSeconds;
    /**
     * Starts as this process's PID; shouldWatch overwrites it with the PID of another live watcher
     * that holds the record, and watchJvms only logs it.
     */
    private int leadingJvmWatcher;
    /**
     * The builder creates this with two threads, so the periodic watch task and the socket task
     * can run at the same time while the socket task spins waiting for state changes.
     */
    private final ScheduledExecutorService threadPool;
    private ScheduledFuture<?> watchTask;
    private CompletableFuture<?> socketTask;
    private SharedMap<Integer, JvmInstance> instances;
    private SharedMap<CharSequence, JvmWatcher> watcher;
    private SharedMap<Integer, JvmPulse> pulses;
    private int processPid;
    /**
     * PIDs known from the previous pass, to which loadPids adds the current instance-store keys.
     * Each pass replaces it with the subset still alive. It is also read by shouldWatch to decide
     * whether a recorded watcher PID counts.
     */
    private Set<Integer> instancePids = new HashSet<>();
    /**
     * Becomes true once shouldWatch succeeds, so later passes skip the leadership check; start()
     * resets it.
     */
    private boolean verifiedWatcher = false;
    /**
     * Read and written from both pool threads; the builder may pass in a shared reference so the
     * caller can observe the state too.
     */
    private AtomicReference<RunState> watcherState;
    private final AtomicBoolean hasSocket = new AtomicBoolean(false);

    /**
     * Wall-clock milliseconds captured once per pass, before the timeout checks, so every PID in
     * that pass is compared against the same instant.
     */
    private long currentTimestamp;
    /**
     * Backing file paths kept only so close() can delete the file of a map that is empty when
     * closed.
     */
    private Path instancesPath;
    private Path watcherPath;
    private Path pulsesPath;
    /**
     * Null when no socket is configured; start() then only schedules the watch task and returns at
     * once.
     */
    private SocketClient client;
    private JvmUtil jvmUtil;

    private WatcherDataStore(ScheduledExecutorService threadPool) {
        this.threadPool = threadPool;
    }

    /**
     * Schedules the watch task with no initial delay and a 500 ms period. Without a client,
     * start() returns while that task keeps running on the pool. With a client, it blocks the
     * caller until the socket task ends, then shuts the pool down, waiting up to 5 seconds, and
     * closes the store.
     */
    public void start() {

        this.verifiedWatcher = false;
        this.watchTask = threadPool.scheduleAtFixedRate(
                this::watchJvms,
                0L, 500, TimeUnit.MILLISECONDS);

        if (this.client != null) {
            // Runs on the second pool thread so the socket loop and the periodic watch task
            // progress together.
            this.socketTask = CompletableFuture.runAsync(() -> watchSocket(), threadPool);
            try {
                CompletableFuture.allOf(socketTask).join();
            } catch (CompletionException ex) {
                // close() from the watch task, when another watcher leads, cancels the socket task;
                // the pool is shut down all the same.
            }

            // Under the default policy of ScheduledThreadPoolExecutor, shutdown also cancels the
            // periodic watch task, so no pass runs after this point.
            this.threadPool.shutdown();
            try {
                if (!this.threadPool.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOGGER.severe("Failed to terminate threadPool");
                }
            } catch (InterruptedException ex) {
                LOGGER.log(
                    Level.SEVERE, ex,
                    () -> ex.getMessage()
                );
            }

            // Releases the maps and deletes empty backing files; the CLOSED check inside close()
            // turns a repeat call into a no-op.
            this.close();
        }


    }

    public boolean hasSocket() {
        return this.hasSocket.get();
    }

    /**
     * Deletes the PID from the instances map and then the pulses map, each under its own per-key
     * lock. If a lock cannot be taken, that map is only logged and skipped, while the other map is
     * still updated. A PID already absent is only logged, so removing it again does nothing.
     */
    private void removePid(Integer deadPid) {
        instances.update(deadPid, ctx -> {
            if (!ctx.hasLock()) {
                LOGGER.severe(() -> "Couldn't get a lock on the jvm-instances store");
                return;
            }
            SharedMapContext.SharedMapEntry<Integer, JvmInstance> entry
                    = ctx.getEntry();
            if (entry != null) {
                ctx.remove(entry);
                LOGGER.info(() -> "Remove PID from known JVMs: " + deadPid);
            } else {
                LOGGER.info(() -> "PID not found in known JVMs: " + deadPid);
            }
        });

        pulses.update(deadPid, ctx -> {
            if (!ctx.hasLock()) {
                LOGGER.severe(() -> "Couldn't get a lock on the jvm-pulses store");
                return;
            }
            SharedMapContext.SharedMapEntry<Integer, JvmPulse> entry
                    = ctx.getEntry();
            if (entry != null) {
                ctx.remove(entry);
                LOGGER.info(() -> "Remove PID from pulse monitors: " + deadPid);
            } else {
                LOGGER.info(() -> "PID not found in pulse monitors: " + deadPid);
            }
        });

    }

    /**
     * Returns at once when already CLOSED. Otherwise it cancels both tasks with interruption.
     * Then, for each map still open, it records whether the map was empty before closing it. Files
     * are deleted only after all three maps are closed, and only for maps that were empty.
     */
    void close() {
        if (this.getState() == RunState.CLOSED) {
            return;
        }
        try {
            LOGGER.fine(() -> "exiting");
            if (this.watchTask != null) {
                this.watchTask.cancel(true);
            }
            if (this.socketTask != null) {
                this.socketTask.cancel(true);
            }

            boolean deleteInstancesFile = false;

            // Emptiness is sampled while the map is still open; it decides the file deletion done
            // after every map is closed.
            if (!this.instances.isClosed()) {
                deleteInstancesFile = this.instances.isEmpty();
                this.instances.close();
            }

            boolean deleteWatcherFile = false;
            if (!this.watcher.isClosed()) {
                deleteWatcherFile = this.watcher.isEmpty();
                this.watcher.close();
            }

            boolean deletePulses = false;
            if (!this.pulses.isClosed()) {
                deletePulses = this.pulses.isEmpty();
                this.pulses.close();
            }

            if (deleteInstancesFile) {
                deleteSharedStorage(instancesPath, "instancesPath", "instances");
            }
            if (deleteWatcherFile) {
                deleteSharedStorage(watcherPath, "watcherPath", "watcher");
            }
            if (deletePulses) {
                deleteSharedStorage(pulsesPath, "pulsesPath", "pulses");
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (Exception ex) {
            LOGGER.info(() -> "Unexpected error: " + ex);
        }
        // Set even when an exception cut the cleanup short, so later calls return at once and any
        // watch pass still queued skips its work.
        this.setState(RunState.CLOSED);
    }

    /**
     * A null path is only logged. deleteIfExists makes a file that is already gone a normal
     * outcome rather than an error.
     */
    private void deleteSharedStorage(
        Path p, String pathName, String collectionName
    ) throws IOException {
        if (p != null) {
            LOGGER.info(() -> "Deleting " + p + " due to empty collection in " + collectionName);
            Files.deleteIfExists(p);
        } else {
            LOGGER.info(() -> "Unexpected: " + pathName + " was null but "
                + collectionName + "collection was not null");
        }
    }

    /**
     * Keeps a ping exchange with the socket server running until the
     * connection ends or the watcher leaves the ready state.
     */
    public void watchSocket() {
        // Only a store still in INITIALIZED opens the connection. In any other state this returns
        // without connecting, and start() proceeds to shut down and close.
        if (this.getState() != RunState.INITIALIZED) {
            return;
        }
        LOGGER.info(() -> "Opening socket: " + client.toString());
        client.performRequest((socket, out, in) -> {
            // Spins, with an empty body, until the watch task finishes its first pass and sets
            // READY, or close() sets CLOSED. The AtomicReference makes that change visible to this
            // thread.
            while (this.getState() == RunState.INITIALIZED) {
            }
            // the watch task has left the initial state

            out.println("jvm-watcher: ready");

            // The reply's content is never examined; only whether read reports end of stream
            // matters.
            char[] cbuf = new char[512];
            // Each round sends a ping, blocks until the server answers, then sleeps 250 ms. The
            // loop ends on interruption, on the state leaving READY, on end of stream (read
            // returns -1), or on an I/O error.
            while (!Thread.interrupted()
                    && this.getState() == RunState.READY) {
                try {
                    out.println("ping");
                    int bytesRead;
                    if ((bytesRead = in.read(cbuf)) >= 0) {
                        Thread.sleep(250);
                    } else {
                        LOGGER.info(() -> "watchSocket: Received < 0 bytes from reader: "
                                + bytesRead);
                        break;
                    }

                } catch (InterruptedException ex) {
                    LOGGER.info(() -> "watchSocket: thread sleep interrupted");
                    // Thread.interrupted() clears the flag, so it is set again here; the loop
                    // condition then sees it on the next check and exits.
                    Thread.currentThread().interrupt();
                } catch (IOException ex) {
                    LOGGER.log(
                        Level.INFO, ex,
                        () -> ex.getMessage()
                    );
                    break;
                }
            }
            if (socket.isClosed()) {
                LOGGER.info(() -> "watchSocket: closed by server");
            }
            // Set on every exit from the ping loop, whether the server closed the socket or the
            // loop was stopped.
            this.setState(RunState.SOCKET_CLOSED);
            return null;
        });
    }

    /**
     * Watches the jvm-instances store for new and deleted PIDs and the
     * jvm-pulses store for timed out or deleted PIDs.
     */
    void watchJvms() {
        // Each pass skips its work once closing has begun. Otherwise it merges the instance-store
        // PIDs into the known set and, on the first pass, checks leadership. It then splits the
        // known PIDs into live and dead, removes dead PIDs and live ones whose pulse has timed
        // out, and marks the store READY. Example with timeout 60: store {100, 200}, 200 gone, and
        // 100 last pulsed 70 s ago. Live is {100}, dead is {200}, timed out is {100} because 70 >=
        // 60, so both are removed from both maps.
        try {

            if (this.getState() == RunState.CLOSED
                    || this.instances.isClosed()
                    || this.pulses.isClosed()) {
                LOGGER.info(() -> "Skipping watch execution due to close sequence");
                return;
            }

            this.loadPids();

            // Only a successful shouldWatch sets the flag. A false result, including a failed
            // lock, closes this store, so no further pass does work.
            if (!this.verifiedWatcher) {
                this.verifiedWatcher = shouldWatch(WATCHER_NAME);

                if (!this.verifiedWatcher) {
                    LOGGER.info(() -> "leadingJvmWatcher: " + leadingJvmWatcher);
                    this.close();
                    return;
                }
            }

            Set<Integer> currentPids = this.getLivePids(this.instancePids);

            Set<Integer> newPids = new HashSet<>(currentPids);
            Set<Integer> deadPids = new HashSet<>(this.instancePids);

            newPids.removeAll(this.instancePids);
            deadPids.removeAll(currentPids);

            // The next pass diffs against only the PIDs found alive now.
            this.instancePids = new HashSet<>(currentPids);

            this.currentTimestamp = System.currentTimeMillis();

            Set<Integer> timedOutPids = currentPids.stream()
                    .filter(this::checkForTimeout)
                    .collect(Collectors.toSet());

            // A timed-out PID comes from the live set and a dead PID from outside it, so no PID is
            // removed twice in one pass.
            timedOutPids.stream().forEach(this::removePid);

            deadPids.stream().forEach(this::removePid);
            
            // The first pass to reach here moves the state to READY, which releases the spin-wait
            // in watchSocket.
            if (this.getState() != RunState.READY) {
                this.setState(RunState.READY);
            }
        } catch (Exception ex) {
            LOGGER.log(
                Level.INFO, ex, 
                () -> "Unexpected exception: " + ex.getMessage()
            );
            
        }

    }

    
    /**
     * Sets the run state of the watcher which will be observed
     * in different threads.
     * @param state JvmWatcher state to set
     */
    void setState(RunState state) {
        this.watcherState.set(state);
    }

    
    /**
     * Returns the current watcher state
     * @return current state
     */
    RunState getState() {
        return this.watcherState.get();
    }

    /**
     * Filters all input pids so that only those that are still alive are
     * returned.
     *
     * @param pids set of pids to filter
     * @return filtered pid set
     */
    public Set<Integer> getLivePids(Set<Integer> pids) {
        // Asks jvmUtil about each PID separately and collects the survivors into a new set; an
        // empty input gives an empty result.
        return pids.stream()
                .filter(jvmUtil::isPidStillAlive)
                .collect(Collectors.toSet());
    }

    /**
     * Attempt to get a lock on the 'jvm-watcher' store. If a lock can be gotten
     * then either no other watcher instance has yet hooked into this store or
     * it should be obtained from the watcher object already within the store.
     *
     * @param watcherName name of the watching process
     * @return true if this is the only watcher running, false if
     * not.
     */
    boolean shouldWatch(CharSequence watcherName) {
        // Returns the lambda's verdict for the single watcher key; the trailing true is passed
        // through to evaluate as given. Example: the record holds PID 4321 and this process is
        // 1234. If 4321 is a known instance and still alive, the result is false. If it has
        // exited, the record is rewritten with 1234 and the result is true.
        return watcher.evaluate(
                watcherName,
                ctx -> {
                    // Not getting the lock counts as not leading, which makes watchJvms close this
                    // store.
                    if (!ctx.hasLock()) {
                        LOGGER.severe(() -> "Couldn't get lock jvm-watcher store");
                        return false;
                    }

                    boolean validSession = true;
                    SharedMapContext.SharedMapEntry<
                            CharSequence, JvmWatcher
                    > entry = ctx.getEntry();

                    if (entry != null) {
                        JvmWatcher jvmWatcher = entry.getValue();

                        // A recorded watcher blocks this one only if its PID is a known JVM
                        // instance, is not this process and is still alive. A recorded PID missing
                        // from the instances store, equal to our own or of a process that is gone,
                        // is overwritten with this process's PID and JAR path.
                        if (instancePids.contains(jvmWatcher.getWatcherPid())
                                && jvmWatcher.getWatcherPid() != processPid
                                && jvmUtil.isPidStillAlive(jvmWatcher.getWatcherPid())) {

                            // Kept only so watchJvms can log which PID leads before closing.
                            this.leadingJvmWatcher = jvmWatcher.getWatcherPid();
                            LOGGER.info(()
                                    -> "Exiting since a watcher ("
                                    + jvmWatcher.getWatcherPid()
                                    + ") executable at "
                                    + jvmWatcher.getWatcherPath()
                                    + " is already running"
                            );
                            validSession = false;
                        } else {
                            // Overwrites the stale record in place with this process's PID and JAR
                            // path.
                            JvmWatcher newWatcher = createNewJvmWatcher();
                            SharedMapContext.SharedMapResult res = ctx.replaceValue(entry, newWatcher);

                            // A failed write counts as losing leadership, so the store closes
                            // rather than run without a record.
                            if (res != SharedMapContext.SharedMapResult.SUCCESS) {
                                LOGGER.severe(() -> "Could not insert into ctx: " + ctx.toString());
                                validSession = false;
                            } else {
                                LOGGER.info(() -> "Replacing watcher PID "
                                    + jvmWatcher.getWatcherPid() + "@" + jvmWatcher.getWatcherPath()
                                    + " with "
                                    + newWatcher.getWatcherPid() + "@" + newWatcher.getWatcherPath()
                                );
                            }
                        }
                    } else {
                        // No record yet, so this process becomes the first watcher by inserting
                        // its own.
                        JvmWatcher newWatcher = createNewJvmWatcher();
                        LOGGER.info(() -> "Inserting new watcher PID " 
                            + newWatcher.getWatcherPid() + "@" + newWatcher.getWatcherPath()
                        );
                        SharedMapContext.SharedMapResult res = ctx.insertValue(newWatcher);
                        if (res != SharedMapContext.SharedMapResult.SUCCESS) {
                            LOGGER.severe(() -> "Could not insert into ctx: " + ctx.toString());
                            validSession = false;
                        }
                    }
                    return validSession;
                },
                true
        );
    }

    /**
     * Takes a fresh value instance from the watcher map and fills it with this process's JAR path
     * and PID.
     */
    private JvmWatcher createNewJvmWatcher() {
        JvmWatcher newWatcher = this.watcher.newValueInstance();
        newWatcher.setWatcherPath(getJarPath());
        newWatcher.setWatcherPid(processPid);
        return newWatcher;
    }

    
    /**
     * For a given pid check that the timestamp is still valid within the
     * context of a pulse interval. If the timestamp has expired then return
     * true. Otherwise return false to indicate no timeout occured.
     * @param pid pid pulse value to check against
     * @return true if the pid has timed out, otherwise false.
     */
    private boolean checkForTimeout(Integer pid) {

        // Having no lock, or no pulse entry, counts as not timed out, so the PID survives until a
        // later pass can decide.
        return pulses.evaluate(pid, context -> {

            if (!context.hasLock()) {
                return false;
            }

            SharedMapContext.SharedMapEntry<Integer, JvmPulse> entry
                    = context.getEntry();
            if (entry != null) {
                JvmPulse pulse = entry.getValue();
                long timestamp = pulse.getEpochTimestampMs();
                // Integer division truncates. With a timeout of 60, a gap of 59999 ms gives 59 and
                // is kept, while 60000 ms gives 60 and times out. A pulse stamped later than
                // currentTimestamp gives a negative value and never times out.
                long secondsSincePulse = (this.currentTimestamp - timestamp) / 1000;

                boolean timedOut = secondsSincePulse >= this.timeoutSeconds;
                if (timedOut) {
                    LOGGER.info(
                        () -> "No pulse from PID " + pid
                            + " for " + secondsSincePulse + " seconds"
                    );
                }

                return timedOut;
            }
            return false;
        }, false);
    }

    /**
     * Adds every PID in the jvm-instances store to the known PID set.
     */
    private void loadPids() {
        // Only adds PIDs; watchJvms drops PIDs from the known set by replacing the whole set each
        // pass.
        this.instances.forEach((pid, instance) -> {
            this.instancePids.add(pid);
        });
    }

    public boolean isReady() {
        return this.getState() == RunState.READY;
    }

    public boolean isClosed() {
        return this.getState() == RunState.CLOSED;
    }

    /**
     * Collects paths and optional overrides for create(); any map builder, state reference, client
     * or JvmUtil left unset is filled with a default there.
     */
    public static class WatcherDataStoreBuilder {

        private Path instancesPath;
        private Path watcherPath;
        private Path pulsePath;
        private boolean dumpStores;

        private Integer timeoutSeconds;

        private Integer socketPort;
        private String serverHostname;
        private SocketClient client;
        private SharedMapBuilder<Integer, JvmInstance> instancesBuilder;
        private SharedMapBuilder<CharSequence, JvmWatcher> watcherBuilder;
        private SharedMapBuilder<Integer, JvmPulse> pulsesBuilder;
        private AtomicReference<RunState> state;
        private JvmUtil jvmUtil;

        private WatcherDataStoreBuilder() {
        }

        /**
         * The three paths serve both as backing files for the default map builders and as the
         * files close() may delete.
         */
        public static WatcherDataStoreBuilder of(
                Path instancesPath,
                Path watcherPath,
                Path pulsePath) {

            WatcherDataStoreBuilder builder = new WatcherDataStoreBuilder();
            builder.instancesPath = instancesPath;
            builder.watcherPath = watcherPath;
            builder.pulsePath = pulsePath;

            return builder;
        }

        public WatcherDataStoreBuilder watcherState(AtomicReference<RunState> state) {
            this.state = state;
            return this;
        }

        public WatcherDataStoreBuilder timeoutSeconds(int seconds) {
            this.timeoutSeconds = seconds;
            return this;
        }

        /**
         * An explicit client wins over any port and hostname given.
         */
        public WatcherDataStoreBuilder client(SocketClient client) {
            this.client = client;
            return this;
        }

        public WatcherDataStoreBuilder socketPort(int port) {
            this.socketPort = port;
            return this;
        }

        public WatcherDataStoreBuilder serverHostname(String hostname) {
            this.serverHostname = hostname;
            return this;
        }

        public WatcherDataStoreBuilder dumpStores(boolean dump) {
            this.dumpStores = dump;
            return this;
        }

        public WatcherDataStoreBuilder withJvmUtil(JvmUtil util) {
            this.jvmUtil = util;
            return this;
        }

        public WatcherDataStoreBuilder withInstances(SharedMapBuilder<Integer, JvmInstance> instances) {
            this.instancesBuilder = instances;
            return this;
        }

        public WatcherDataStoreBuilder withWatcher(SharedMapBuilder<CharSequence, JvmWatcher> watcher) {
            this.watcherBuilder = watcher;
            return this;
        }

        public WatcherDataStoreBuilder withPulses(SharedMapBuilder<Integer, JvmPulse> pulses) {
            this.pulsesBuilder = pulses;
            return this;
        }

        /**
         * Every failure is logged and turned into a null result. This covers a map that cannot be
         * built and any exception thrown while assembling, so callers must check for null rather
         * than catch.
         */
        public WatcherDataStore create() throws IOException {

            WatcherDataStore store = new WatcherDataStore(
                    Executors.newScheduledThreadPool(2)
            );

            String jvmName = ManagementFactory.getRuntimeMXBean().getName();

            if (this.jvmUtil == null) {
                store.jvmUtil = JvmUtil.getDefault();
            } else {
                store.jvmUtil = jvmUtil;
            }

            // This process's PID is taken from the runtime MXBean name. The leading PID starts as
            // our own until shouldWatch finds another.
            store.processPid = store.jvmUtil.parsePid(jvmName);
            store.leadingJvmWatcher = store.processPid;

            try {

                // Without an explicit client, a socket is configured only when a port of 0 or more
                // and a hostname are both given. A port of -1 leaves the client null, so start()
                // does not block.
                if (this.client == null) {
                    if (socketPort == null
                            || socketPort < 0
                            || serverHostname == null) {
                        store.client = null;
                    } else {
                        store.client = new SocketClient(this.serverHostname, this.socketPort);
                    }
                } else {
                    store.client = this.client;
                }

                if (this.state == null) {
                    store.watcherState = new AtomicReference<>(RunState.INITIALIZED);
                } else {
                    store.watcherState = this.state;
                }

                //----------------------------------------
                store.instancesPath = this.instancesPath;
                // Default builders are made only when none was injected. The result is stored back
                // on this builder, so a second create() reuses it.
                if (this.instancesBuilder == null) {
                    this.instancesBuilder
                            = SharedMapBuilder.of(
                                    "jvm-instances",
                                    this.instancesPath.toFile()
                            );
                }

                SharedMap<Integer, JvmInstance> newJvmInstances
                        = this.instancesBuilder
                                .keyValue(Integer.class, JvmInstance.class)
                                .entries(50)
                                .build();

                if (newJvmInstances == null) {
                    LOGGER.info(() -> "Could not create "
                            + this.instancesPath.toFile()
                            + " data store. Can't start jvm-watcher");
                    return null;
                }

                store.instances = newJvmInstances;

                //----------------------------------------
                store.watcherPath = this.watcherPath;
                if (this.watcherBuilder == null) {
                    this.watcherBuilder = SharedMapBuilder.of(
                            "jvm-watcher",
                            this.watcherPath.toFile()
                    );
                }

                // The watcher map is built for a single entry with the watcher key as its average
                // key, matching the one record shouldWatch uses.
                SharedMap<CharSequence, JvmWatcher> newWatcher
                        = watcherBuilder
                                .keyValue(CharSequence.class, JvmWatcher.class)
                                .entries(1)
                                .averageKey("jvm-watcher")
                                .build();

                if (newWatcher == null) {
                    LOGGER.info(() -> "Could not create "
                            + this.watcherPath.toFile()
                            + " data store. Can't start jvm-watcher");
                    return null;
                }

                store.watcher = newWatcher;

                //----------------------------------------
                store.pulsesPath = this.pulsePath;
                if (this.pulsesBuilder == null) {
                    this.pulsesBuilder = SharedMapBuilder.of(
                            "jvm-pulses",
                            this.pulsePath.toFile()
                    );
                }

                SharedMap<Integer, JvmPulse> newPulses
                        = this.pulsesBuilder
                                .keyValue(Integer.class, JvmPulse.class)
                                .entries(50)
                                .build();

                if (newPulses == null) {
                    LOGGER.info(() -> "Could not create "
                            + this.watcherPath.toFile()
                            + " data store. Can't start jvm-watcher"
                    );
                    return null;
                }

                store.pulses = newPulses;
                //----------------------------------------

                discardOldPulseEntries(store.pulses);

                if (this.dumpStores) {
                    dumpAllStores(store);
                }

                // A missing timeout becomes 60 seconds.
                if (this.timeoutSeconds == null) {
                    store.timeoutSeconds = 60;
                } else {
                    store.timeoutSeconds = timeoutSeconds;
                }

                return store;
            } catch (Exception ex) {
                LOGGER.log(
                    Level.SEVERE, ex, 
                    () -> ex.getMessage()
                );
            }
            return null;
        }

        /**
         * Collects the keys first and removes them afterwards, each under its own lock, so the map
         * is not modified inside its own forEach. Every entry present is removed whatever its
         * timestamp, except those whose lock cannot be taken.
         */
        void discardOldPulseEntries(SharedMap<Integer, JvmPulse> pulses) {
            Set<Integer> pulsePids = new HashSet<>();
            pulses.forEach((pid, pulse) -> {
                pulsePids.add(pid);
            });

            pulsePids.forEach(pid -> {
                pulses.update(pid, ctx -> {
                    if (ctx.hasLock()) {
                        SharedMapContext.SharedMapEntry<Integer, JvmPulse> entry = ctx.getEntry();
                        if (entry != null) {
                            LOGGER.info(() -> "Removing pulse entry for pid: " + pid);
                            ctx.remove(entry);
                        }
                    }
                });
            });
        }

        /**
         * Prints each map's contents to standard output, with timestamps converted to local
         * date-time in the system default zone.
         */
        void dumpAllStores(WatcherDataStore store) {
            Consumer<String> print = (msg) -> {
                System.out.println(msg);
            };

            BiConsumer<Object, Object> printEach = (key, value) -> {
                print.accept(key + ": " + value.toString());
            };

            Function<Long, String> formatTimestamp = (epochMs) -> {
                Instant instant = Instant.ofEpochMilli(epochMs);
                return LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).toString();
            };

            print.accept("Dump instances data:");
            store.instances.forEach((pid, instance) -> {
                printEach.accept(pid, instance.getDisplayName()
                        + " added: " + formatTimestamp.apply(instance.getTimestamp()
                        ));
            });

            print.accept("Dump watcher data:");
            store.watcher.forEach((key, jvmWatcher) -> {
                printEach.accept(key, jvmWatcher.getWatcherPid()
                        + " @ " + jvmWatcher.getWatcherPath());

            });

            print.accept("Dump pulses data:");
            store.pulses.forEach((pid, pulse) -> {
                printEach.accept(pid, formatTimestamp.apply(pulse.getEpochTimestampMs()));
            });
        }

    }

    /**
     * INITIALIZED becomes READY after the first watch pass, READY becomes SOCKET_CLOSED when the
     * ping loop stops, and close() sets CLOSED. The code reads these only by equality, never by
     * their order.
     */
    public static enum RunState {
        INITIALIZED,
        SOCKET_CLOSED,
        CLOSED,
        READY
    }

}
