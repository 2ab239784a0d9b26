/*
 * Coordinates a separate watcher JVM with three file-backed shared maps: registered client JVMs
 * keyed by PID, per-PID heartbeat timestamps, and one watcher record holding the watcher's PID.
 * The nested builder fills in defaults, checks that the installed watcher jar and data files fit
 * this client, opens the stores and hooks close into JVM shutdown; getDefault caches one built
 * instance. Clients call addEntryForThisJvm to register and start a one-second heartbeat, and
 * removeEntryForThisJvm to undo both. startWatcher opens a local socket listener, launches the
 * watcher jar pointing at that port, and arms a latch that the listener releases on the ready
 * message, which isMplabClientRunning waits on. close releases listener, process, stores and
 * thread pools in that order.
 */
package com.microchip.mplab.libs.shared.state.jvm;

import com.microchip.mplab.ipc.SharedMapChronicle;
import com.microchip.mplab.ipc.SharedMapChronicle.SharedMapBuilder;
import com.microchip.mplab.ipc.dto.JvmInstance;
import com.microchip.mplab.ipc.dto.JvmPulse;
import com.microchip.mplab.ipc.dto.JvmWatcher;
import com.microchip.mplab.ipc.spi.SharedMap;
import com.microchip.mplab.ipc.spi.SharedMapContext;
import com.microchip.mplab.ipc.spi.SharedMapContext.SharedMapEntry;
import com.microchip.mplab.ipc.spi.SharedMapContext.SharedMapResult;
import com.microchip.mplab.ipc.util.JvmUtil;
import com.microchip.mplab.ipc.util.SharedStatePaths;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.openide.util.Utilities;

/**
 * Manages the jvm-watcher process and the shared stores of running MPLAB clients.
 *
 */
public class JavaWatcherManager implements Closeable {

    /**
     * System property name; when Boolean.getBoolean reads it as true, getJvmWatcherLaunchCmd
     * appends "-d" to the watcher command line.
     */
    public static final String DUMP_STORE_PROP = "com.microchip.mplab.libs.shared.state.dump.stores"; //NOI18N
    private static final Logger LOGGER = Logger.getLogger(JavaWatcherManager.class.getName());
    /**
     * Volatile so the unlocked first check in getDefault sees an instance fully built under
     * BUILDER_LOCK.
     */
    private static volatile JavaWatcherManager mgr;

    /**
     * Store with room for one entry; getWatcherPid reads it under key "JvmWatcher". Null when the
     * builder skipped or failed to open it.
     */
    private SharedMap<CharSequence, JvmWatcher> jvmWatcher;
    /**
     * Registered client PIDs; when null, guardForNoSharedStoreAccess turns registration, removal
     * and pulsing into no-ops.
     */
    private SharedMap<Integer, JvmInstance> jvmInstances;
    /**
     * Heartbeat timestamps per PID, rewritten every second by pulsePid while this JVM is
     * registered.
     */
    private SharedMap<Integer, JvmPulse> pulses;

    /**
     * Empty until startWatcher launches a process; then holds a one-count latch that the socket
     * listener releases on "jvm-watcher: ready".
     */
    private Optional<CountDownLatch> jvmWatcherReady = Optional.empty();
    /**
     * Set after a successful launch and cleared by isMplabClientRunning when no watcher runs;
     * together with the latch it decides whether that method waits.
     */
    private final AtomicBoolean jvmWatcherStarted = new AtomicBoolean(false);

    /**
     * One thread per stream reader, draining the child's stdout and stderr into the log so the
     * child does not stall on a full pipe.
     */
    private final ExecutorService messagingPool = Executors.newFixedThreadPool(2);
    /**
     * Single thread that runs the heartbeat task scheduled by ensurePulseTaskRunning.
     */
    ScheduledExecutorService pulsePool = Executors.newScheduledThreadPool(1);

    private final SharedFileset fileset;
    /**
     * Set only by a launch from this instance; a watcher launched by another client is seen
     * through the watcher store instead.
     */
    private Process watcherProcess;
    private final int jvmPid;
    /**
     * Written by the listen callback with the port it reports; this value, not the requested one,
     * goes after --socket on the command line.
     */
    private int jvmWatcherPort;
    /**
     * Closes the current listener; run before a new listener replaces it and in close.
     */
    private Runnable disposeJvmWatcherSocket;
    /**
     * Wall-clock ms at launch, used to log how long the watcher took to report ready.
     */
    private long watcherProcessStart;
    private final String jvmRuntimeName;
    private final JvmUtil jvmUtil;
    /**
     * Result of the builder's checks: true only when compatibility passed and all three stores
     * opened. Gates startWatcher and isWatcherRunning.
     */
    private boolean readyToStart;
    /**
     * Copied from the builder at construction; null when no check failed before that point.
     */
    private final String errorMessage;

    private static final Object BUILDER_LOCK = new Object();
    /**
     * Handle of the scheduled heartbeat; replaced by ensurePulseTaskRunning once it is done or
     * cancelled.
     */
    private ScheduledFuture<?> pulseTask;

    public int getPid() {
        return jvmPid;
    }

    /**
     * Package-private so instances come from the builder. The PID is parsed from the runtime
     * MXBean name, which on common JVMs has the form pid@host.
     */
    JavaWatcherManager(SharedFileset fileset, String errorMessage) {
        this.fileset = fileset;
        String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
        this.errorMessage = errorMessage;
        jvmPid = JvmUtil.getDefault().parsePid(runtimeName);
        jvmRuntimeName = runtimeName;
        jvmUtil = JvmUtil.getDefault();
    }

    public boolean isReadyToStart() {
        return readyToStart;
    }

    /**
     * Called once by the builder after the stores were tried; false makes startWatcher return
     * early and isWatcherRunning report false.
     */
    void setReadyToStart(boolean ok) {
        this.readyToStart = ok;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Double-checked lazy init: once set, the volatile read returns at once; otherwise the lock
     * lets only one build run, and that build may install jar files, open stores and register a
     * shutdown hook.
     */
    public static JavaWatcherManager getDefault() {

        if (mgr != null) {
            return mgr;
        }

        synchronized (BUILDER_LOCK) {
            if (mgr == null) {
                mgr = JavaWatcherManagerBuilder.create().build();
            }
            return mgr;
        }
    }

    private boolean isWatcherProcessAlive() {
        return watcherProcess != null && watcherProcess.isAlive();
    }

    public boolean isWatcherRunning() {

        // Without a live local process the watcher may belong to another client, so its PID is
        // read from the shared store and checked with the OS; -1 from a null store or missing
        // entry means not running. In the else branch the answer is readyToStart itself: a live
        // local process gives true and a manager that isn't ready gives false.
        if (readyToStart && !isWatcherProcessAlive()) {
            int leadingWatcherPid = getWatcherPid(jvmWatcher);
            if (leadingWatcherPid >= 0) {
                return JvmUtil.getDefault().isPidStillAlive(leadingWatcherPid);
            }
            return false;
        } else {
            return readyToStart;
        }
    }

    /**
     *
     * @param pid: id of process instance of MPLABX
     *
     * @return
     * <ul>
     * <li> returns true if the MPLABX - PID is running, else false.
     * </ul>
     */
    public boolean isMplabClientRunning(int pid) {

        // No watcher running: the started flag is cleared, a new one is launched, and the answer
        // comes from OS-level PID liveness, because the fresh watcher cannot be relied on yet.
        if (!isWatcherRunning()) {
            jvmWatcherStarted.set(false);

            // if socket started successfully the latch count would be 1
            startWatcher();

            return jvmUtil.isPidStillAlive(pid);
        }

        // Waits only after a launch by this instance. If the latch already reached zero, await
        // returns at once; after two minutes without the ready message the method falls through to
        // the store query.
        if (jvmWatcherStarted.get() && jvmWatcherReady.isPresent()) {

            try {
                // to allow jvm-watcher to start up
                jvmWatcherReady.get().await(2, TimeUnit.MINUTES);
            } catch (InterruptedException ex) {
                // Interruption only ends the wait and is logged; the store query below still runs.
                LOGGER.severe(() -> "Couldn't start jvm-watcher socket channel");
            }
        }

        // The answer is presence of the PID key in the shared instances store; the liveness of
        // that PID is not checked here.
        return jvmInstances.evaluate(pid,
                context -> {
                    SharedMapEntry<Integer, JvmInstance> entry = context.getEntry();
                    return entry != null;
                }, false);
    }

    /**
     * Inserts this JVM's PID, timestamp and runtime name unless present. Both a successful insert
     * and an existing entry count as active, so a repeated call adds no duplicate and only makes
     * sure the heartbeat runs.
     */
    public void addEntryForThisJvm() {
        if (guardForNoSharedStoreAccess()) {
            return;
        }
        // Lambdas cannot assign locals, so the outcome of the update is carried out through this
        // flag.
        AtomicBoolean activeEntry = new AtomicBoolean(false);

        jvmInstances.update(jvmPid, context -> {

            SharedMapContext.SharedMapEntry<Integer, JvmInstance> entry = context.getEntry();

            if (entry == null) {
                JvmInstance instance = jvmInstances.newValueInstance();
                instance.setPid(
                        jvmPid);
                instance.setTimestamp(
                        System.currentTimeMillis());
                instance.setDisplayName(
                        jvmRuntimeName);
                SharedMapResult insert = context.insertValue(instance);
                if (insert == SharedMapContext.SharedMapResult.SUCCESS) {
                    activeEntry.set(true);
                }
            } else {
                activeEntry.set(true);
            }
        });

        // A failed insert leaves the flag false and no heartbeat is scheduled for an unregistered
        // PID.
        if (activeEntry.get()) {
            ensurePulseTaskRunning();
        }
    }

    public void removeEntryForThisJvm() {
        if (guardForNoSharedStoreAccess()) {
            return;
        }
        // Three flags tell apart: lock not obtained (nothing checked), entry present and its
        // removal result, and entry absent.
        AtomicBoolean checkedEntry = new AtomicBoolean(false);
        AtomicBoolean foundEntry = new AtomicBoolean(false);
        AtomicBoolean removedEntry = new AtomicBoolean(false);

        jvmInstances.update(jvmPid, context -> {
            if (!context.hasLock()) {
                LOGGER.severe(() -> "Couldn't get a lock on the jvm-instances store");
                return;
            }
            checkedEntry.set(true);

            SharedMapContext.SharedMapEntry<Integer, JvmInstance> entry = context.getEntry();

            if (entry != null) {
                foundEntry.set(true);
                SharedMapResult remove = context.remove(entry);
                if (remove == SharedMapContext.SharedMapResult.SUCCESS) {
                    removedEntry.set(true);
                }
            }
        });

        // The heartbeat stops when the entry was removed or never existed, e.g. checked=true,
        // found=false. If the lock was missing or the removal failed, the pulse keeps running
        // because the store still lists this PID.
        if (checkedEntry.get() && (removedEntry.get() || !foundEntry.get())) {
            stopPulseTaskAndRemovePulse();
        }
    }

    /**
     * Returns true, meaning "skip", only when the instances store is null. A false readyToStart is
     * just logged: if the pulses or watcher store failed to open but the instances store opened,
     * readyToStart is false yet callers still proceed.
     */
    private boolean guardForNoSharedStoreAccess() {
        if (!readyToStart) { //NOI18N
            LOGGER.info(() -> "MPLAB client monitors not initialized");
        }
        return jvmInstances == null;
    }

    /**
     * Runs once a second on the pulse thread. It is synchronized on this, so it never overlaps
     * stopPulseTaskAndRemovePulse or ensurePulseTaskRunning.
     */
    synchronized private void pulsePid() {

        if (guardForNoSharedStoreAccess() || pulses == null) {
            return;
        }

        // A JVM whose instance entry is gone writes no pulse, even while its task is still
        // scheduled.
        if (!isThisJvmRegistered()) {
            return;
        }

        pulses.update(jvmPid, context -> {

            SharedMapEntry<Integer, JvmPulse> entry = context.getEntry();

            // An existing pulse gets a new timestamp and is replaced in place; otherwise a fresh
            // value with only the timestamp is inserted under jvmPid.
            if (entry != null) {
                JvmPulse pulse = entry.getValue();
                pulse.setEpochTimestampMs(System.currentTimeMillis());
                context.replaceValue(entry, pulse);
            } else {
                JvmPulse pulse = pulses.newValueInstance();
                pulse.setEpochTimestampMs(System.currentTimeMillis());
                SharedMapResult result = context.insertValue(pulse);
                if (result != SharedMapContext.SharedMapResult.SUCCESS) {
                    LOGGER.info(() -> "Could not insert into pulses");
                }
            }
        });
    }

    /**
     * Key presence only; pulsePid uses it to stop writing pulses for a PID no longer listed.
     */
    private boolean isThisJvmRegistered() {

        return jvmInstances.evaluate(jvmPid,
                (SharedMapContext<Integer, JvmInstance> context) -> {
                    SharedMapEntry<Integer, JvmInstance> entry = context.getEntry();
                    return entry != null;
                },
                false);
    }

    synchronized private void stopPulseTaskAndRemovePulse() {
        // cancel(false) does not interrupt a running pulse. A pulse already waiting on the monitor
        // may run after this returns, but removeEntryForThisJvm calls this only once the entry is
        // gone, so isThisJvmRegistered makes that pulse skip its write.
        if (pulseTask != null && !pulseTask.isDone()) {
            pulseTask.cancel(false);
        }
        // The task is cancelled before this check, so it stops even when no pulses store exists.
        if (pulses == null) {
            return;
        }
        pulses.update(jvmPid, context -> {
            // Without the lock the pulse entry stays in place and the failure is only logged.
            if (!context.hasLock()) {
                LOGGER.severe(() -> "Couldn't get a lock on the jvm-pulses store");
                return;
            }
            SharedMapEntry<Integer, JvmPulse> entry = context.getEntry();
            if (entry != null) {
                context.remove(entry);
            }
        });
    }

    synchronized private void ensurePulseTaskRunning() {
        // Schedules only when no live task exists, so repeated registrations never stack
        // heartbeats; the first run is immediate (delay 0), then one every second.
        if (pulseTask == null || pulseTask.isDone() || pulseTask.isCancelled()) {
            pulseTask = pulsePool.scheduleAtFixedRate(this::pulsePidSafely, 0L, 1L, TimeUnit.SECONDS);
        }
    }

    /**
     * A run that throws makes scheduleAtFixedRate suppress every later run, so runtime exceptions
     * are caught and logged here to keep the heartbeat alive.
     */
    private void pulsePidSafely() {
        try {
            pulsePid();
        } catch (RuntimeException ex) {
            LOGGER.log(Level.INFO, ex, () -> "Could not update JVM pulse for PID " + jvmPid);
        }
    }

    /**
     * Static so the builder can call it before a manager exists. Both a null store and a missing
     * entry give -1, which callers treat as "no watcher".
     */
    public static int getWatcherPid(SharedMap<CharSequence, JvmWatcher> watcherStore) {

        int errorPid = -1;

        if (watcherStore != null) {
            return watcherStore.evaluate("JvmWatcher",
                    context -> {
                        SharedMapEntry<CharSequence, JvmWatcher> entry = context.getEntry();
                        if (entry != null) {
                            JvmWatcher watcher = entry.getValue();
                            return watcher.getWatcherPid();
                        }
                        return -1;
                    }, -1);
        } else {
            return errorPid;
        }
    }

    /**
     * Unchecked; startWatcher throws it when the watcher or IPC jar cannot be resolved or
     * installed, wrapping the cause.
     */
    public static class JavaWatcherStartFailedException extends RuntimeException {

        public static final long serialVersionUID = 1;

        public JavaWatcherStartFailedException(String msg) {
            super(msg);
        }

        public JavaWatcherStartFailedException(Exception ex) {
            super(ex);
        }
    }

    /**
     *
     * @throws JavaWatcherStartFailedException
     */
    public void startWatcher() {

        // A manager that isn't ready returns quietly without launching anything or throwing.
        if (!readyToStart) {
            LOGGER.fine(() -> "Not starting jvm-watcher.jar. Check log files."); //NOI18N
            return;
        }

        File jvmWatcherJar;
        File mplabIpcJar;

        try {
            jvmWatcherJar = fileset.getJvmWatcherJar();
            // The jar is installed only if missing; IO or URI errors from the fileset become
            // JavaWatcherStartFailedException.
            if (!jvmWatcherJar.exists()) {
                fileset.installWatcherJar();
            }
            mplabIpcJar = fileset.getMplabIpcJar();
        } catch (IOException | URISyntaxException ex) {
            LOGGER.log(Level.INFO, ex, () -> ex.getMessage());
            throw new JavaWatcherStartFailedException(ex);
        }

        Properties props = new Properties();
        // A logger with no level of its own returns null here, so INFO is used; the level goes
        // into the child's ".level" property so the watcher logs at the same level.
        Level logLevel = LOGGER.getLevel();
        if (logLevel == null) {
            logLevel = Level.INFO;
        }
        props.put(".level", logLevel.toString()); //NOI18N

        // Port comes from jvm.watcher.listenerport, default "0"; a non-numeric value throws
        // NumberFormatException out of startWatcher.
        int portValue = Integer.parseInt(System.getProperty("jvm.watcher.listenerport", "0"));
        // The listener is opened before launch so jvmWatcherPort is set before it is put on the
        // command line.
        initJvmWatcherListener(portValue);

        // With java.home unset, Paths.get("") is an empty path and the result is the relative path
        // bin/java (bin\java.exe on Windows).
        Path javaExe = Paths.get(System.getProperty("java.home", "")).resolve("bin").resolve(getJavaExecutable()); //NOI18N
        // A missing executable turns readyToStart false, so later isWatcherRunning returns false
        // and startWatcher stops at its first check.
        if (!Files.exists(javaExe)) {
            this.readyToStart = false;
            LOGGER.info(() -> "Could not find java executable at " + javaExe.toString() + ". Can't start jvm-watcher.jar");
            return;
        }

        File propertiesFile = fileset.getResourcePropertiesFile("watcher-logging", //NOI18N
                "resources/watcher.logging.properties", props);

        List<String> cmdArgs = getJvmWatcherLaunchCmd(javaExe.toAbsolutePath().toString(), jvmWatcherPort,
                propertiesFile.getAbsolutePath(), jvmWatcherJar.getAbsolutePath(), mplabIpcJar.getParent());

        // Drops null and empty arguments, such as the empty default of
        // mplab.jvm.watcher.launch.args, so ProcessBuilder gets no blank argument.
        cmdArgs = cmdArgs.stream().filter(cmd -> cmd != null && !cmd.isEmpty()).collect(Collectors.toList());

        ProcessBuilder processBuilder = new ProcessBuilder(cmdArgs);

        try {
            // Recorded just before start so the logged ready time includes process startup.
            watcherProcessStart = System.currentTimeMillis();
            watcherProcess = processBuilder.start();
            StreamReader outputReader = new StreamReader(watcherProcess.getInputStream(), LOGGER::info);
            StreamReader errorReader = new StreamReader(watcherProcess.getErrorStream(), LOGGER::info);
            messagingPool.submit(outputReader);
            messagingPool.submit(errorReader);
            // Flag and latch are set only after a successful start; if start throws,
            // isMplabClientRunning sees no new latch to wait on.
            jvmWatcherStarted.set(true);
            jvmWatcherReady = Optional.of(new CountDownLatch(1));
        } catch (IOException ex) {
            LOGGER.log(Level.INFO, ex, () -> ex.getMessage());
        }
    }

    /**
     * Package-private. Each connected channel answers "ping" with "pong"; "jvm-watcher: ready"
     * releases the latch and logs the time since launch; any other message is ignored. A failure
     * to listen is only logged.
     */
    void initJvmWatcherListener(int portValue) {
        // A listener left by an earlier start is closed before a new one replaces it.
        if (disposeJvmWatcherSocket != null) {
            disposeJvmWatcherSocket.run();
        }
        try {
            disposeJvmWatcherSocket = MessagingSocketChannel.listen(portValue, port -> jvmWatcherPort = port,
                    channel -> {
                        channel.onMessage(message -> {
                            if ("jvm-watcher: ready".equals(message)) {
                                // Before any launch the Optional is empty, so a ready message then
                                // releases nothing.
                                jvmWatcherReady.ifPresent(latch -> latch.countDown());
                                long watcherStartElapsed = System.currentTimeMillis() - watcherProcessStart;

                                LOGGER.info(() -> "Watcher took " + watcherStartElapsed + " ms");
                            } else if ("ping".equals(message)) {
                                channel.postMessage("pong");
                            }
                        });
                    });
        } catch (IOException ex) {
            LOGGER.log(Level.INFO, ex, () -> ex.getMessage());
        }
    }

    /**
     * Builds: java, the parent's --add-opens/--add-exports options, the logging config, optional
     * extra args and store overrides, then -classpath extDir -jar jar --socket port and optional
     * -d. With parent args [-Xmx1g, --add-opens=java.base/java.lang=ALL-UNNAMED] only the second
     * is passed on.
     */
    List<String> getJvmWatcherLaunchCmd(String javaExe, int listenerPort,
            String propFilePath, String jvmWatcherJar, String extDir) {

        List<String> parentArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
        parentArgs = parentArgs.stream()
                .filter(s -> s.startsWith("--add-opens") || s.startsWith("--add-exports"))
                .collect(Collectors.toList());

        List<String> commands = new ArrayList<>();

        // breaking out the `command` to a list of `String` for the ProcessBuilder.command() API
        commands.add(javaExe);
        commands.addAll(parentArgs);
        commands.add("-Djava.util.logging.config.file=" + propFilePath);

        //<editor-fold defaultstate="collapsed" desc="dev options">
        commands.add(System.getProperty("mplab.jvm.watcher.launch.args", ""));

        // Store location overrides are forwarded as -D options only when set here, so the child
        // sees the same values as this JVM.
        String prop = System.getProperty(SharedStatePaths.MPLABCOMM_STORE_OVERRIDE);
        if (prop != null) {
            commands.add("-D" + SharedStatePaths.MPLABCOMM_STORE_OVERRIDE + "=" + prop);
        }
        prop = System.getProperty(SharedStatePaths.MPLABCOMM_STORE_SUBDIR);
        if (prop != null) {
            commands.add("-D" + SharedStatePaths.MPLABCOMM_STORE_SUBDIR + "=" + prop);
        }
        //</editor-fold>

        commands.add("-classpath");
        commands.add(extDir);
        commands.add("-jar");
        commands.add(jvmWatcherJar);
        commands.add("--socket");
        commands.add(Integer.toString(listenerPort));

        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (Boolean.getBoolean(DUMP_STORE_PROP)) {
            commands.add("-d");
        }

        return commands;
    }

    private String getJavaExecutable() {
        return Utilities.isWindows() ? "java.exe" : "java"; //NOI18N
    }

    @Override
    public void close() {

        // The listener closes first, so the watcher gets no further ping replies during shutdown.
        if (disposeJvmWatcherSocket != null) {
            disposeJvmWatcherSocket.run();
        }

        if (watcherProcess != null) {
            try {
                // The watcher gets up to 30 s to exit by itself before being killed; if this wait
                // is interrupted, the process is left running and only the error is logged.
                if (!watcherProcess.waitFor(30, TimeUnit.SECONDS)) {
                    watcherProcess.destroyForcibly();
                }
            } catch (InterruptedException exception) {
                LOGGER.log(Level.SEVERE, exception, () -> exception.getMessage());
            }
        }

        // Each store is closed in its own try, so one IOException does not keep the rest open;
        // null stores from a failed or skipped init are skipped.
        Arrays.asList(jvmInstances, jvmWatcher, pulses).forEach((store) -> {
            try {
                if (store != null) {
                    store.close();
                }
            } catch (IOException ex1) {
                LOGGER.log(Level.SEVERE, ex1, () -> ex1.getMessage());
            }
        });

        // After cancel(false) and shutdown, awaitTermination lets a pulse in progress finish, for
        // up to 30 s.
        if (pulseTask != null && !pulseTask.isDone()) {
            pulseTask.cancel(false);
        }
        pulsePool.shutdown();
        try {
            pulsePool.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored for the caller, such as the shutdown hook thread, and
            // the messaging pool is still shut down.
            Thread.currentThread().interrupt();
        }

        messagingPool.shutdown();

        try {
            messagingPool.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * JvmWatcher service builder.
     */
    public static class JavaWatcherManagerBuilder {

        /**
         * Every dependency can be injected; fields left null get defaults in build. An injected
         * store short-circuits the matching tryInit method, and an injected map builder is used
         * instead of one at the default path.
         */
        private SharedStatePaths paths;
        private SharedFileset fileset;
        private SharedMap<CharSequence, JvmWatcher> jvmWatcher;
        private SharedMap<Integer, JvmInstance> jvmInstances;
        private SharedMap<Integer, JvmPulse> pulses;
        private JvmUtil jvmUtil;
        private ProcessTerminator processTerminator;
        private SharedMapChronicle.SharedMapBuilder<Integer, JvmInstance> jvmInstancesBuilder;
        private SharedMapChronicle.SharedMapBuilder<CharSequence, JvmWatcher> jvmWatcherBuilder;
        private SharedMapChronicle.SharedMapBuilder<Integer, JvmPulse> pulsesBuilder;

        public static JavaWatcherManagerBuilder create() {
            return new JavaWatcherManagerBuilder();
        }

        public JavaWatcherManagerBuilder withPaths(SharedStatePaths paths) {
            this.paths = paths;
            return this;
        }

        public JavaWatcherManagerBuilder withJvmUtil(JvmUtil jvmUtil) {
            this.jvmUtil = jvmUtil;
            return this;
        }

        public JavaWatcherManagerBuilder withFileset(SharedFileset fileset) {
            this.fileset = fileset;
            return this;
        }

        public JavaWatcherManagerBuilder withPulses(SharedMap<Integer, JvmPulse> pulses) {
            this.pulses = pulses;
            return this;
        }

        public JavaWatcherManagerBuilder withPulsesBuilder(SharedMapChronicle.SharedMapBuilder<Integer, JvmPulse> pulsesBuilder) {
            this.pulsesBuilder = pulsesBuilder;
            return this;
        }

        public JavaWatcherManagerBuilder withJvmWatcher(SharedMap<CharSequence, JvmWatcher> jvmWatcher) {
            this.jvmWatcher = jvmWatcher;
            return this;
        }

        public JavaWatcherManagerBuilder withJvmWatcherBuilder(SharedMapChronicle.SharedMapBuilder<CharSequence, JvmWatcher> jvmWatcherBuilder) {
            this.jvmWatcherBuilder = jvmWatcherBuilder;
            return this;
        }

        public JavaWatcherManagerBuilder withJvmInstances(SharedMap<Integer, JvmInstance> jvmInstances) {
            this.jvmInstances = jvmInstances;
            return this;
        }

        public JavaWatcherManagerBuilder withJvmInstancesBuilder(SharedMapChronicle.SharedMapBuilder<Integer, JvmInstance> jvmInstancesBuilder) {
            this.jvmInstancesBuilder = jvmInstancesBuilder;
            return this;
        }

        public JavaWatcherManagerBuilder withProcessTerminator(ProcessTerminator processTerminator) {
            this.processTerminator = processTerminator;
            return this;
        }

        /**
         * Read once when the builder is created; when true, build skips the compatibility check
         * and all stores and returns a manager that isn't ready.
         */
        private final boolean bypassMutex = Boolean.getBoolean("ipc.tool.reservation.mutex.bypass");
        /**
         * Last failure message from the checks or store openings; each later failure overwrites
         * it.
         */
        private String errorMessage = null;

        public JavaWatcherManager build() {

            if (paths == null) {
                paths = SharedStatePaths.getDefault();
            }
            if (fileset == null) {
                fileset = SharedFileset.create();
            }
            if (jvmUtil == null) {
                jvmUtil = JvmUtil.getDefault();
            }
            if (processTerminator == null) {
                processTerminator = new ProcessTerminator();
            }

            // Readiness: bypass gives false, incompatibility gives false, otherwise true only if
            // all three stores open.
            boolean okToStart = true;

            boolean isCompatible;
            if (!this.bypassMutex) {
                isCompatible = checkCompatibility();
                okToStart &= isCompatible;
            } else {
                okToStart = false;
                isCompatible = false;
            }

            // The manager copies errorMessage as it is after checkCompatibility; messages set by
            // the store openings below are not part of that copy.
            JavaWatcherManager result = new JavaWatcherManager(fileset, errorMessage);
            if (okToStart) {

                // Each store is tried even if an earlier one failed: if pulses returns null,
                // okToStart turns false but the watcher and instance stores still open and the
                // shutdown hook is still installed.
                result.pulses = tryInitJvmPulses();
                okToStart &= (result.pulses != null);

                result.jvmWatcher = tryInitWatcherStore();
                okToStart &= (result.jvmWatcher != null);

                result.jvmInstances = tryInitLiveInstancesStore();
                okToStart &= (result.jvmInstances != null);

                // close() is only hooked when the stores were set up
                initShutdownHook(result);

            } else if (bypassMutex) {
                LOGGER.info(() -> "ipc.tool.reservation.mutex.bypass == true, bypassing store init");
            } else if (!isCompatible) {
                LOGGER.info(() -> " data incompatibility, could not start data stores");
            }
            result.setReadyToStart(okToStart);

            return result;
        }

        /**
         * Checks whether the installed jvm-watcher.jar and its data can be used
         * by this client, installing or replacing the jar where possible.
         *
         * @return
         * <code>true</code> if the data stores can be started.
         */
        boolean checkCompatibility() {

            // Without runtime versions the stores are not started. Stores opened by
            // canReplaceWatcherJar are kept in this builder's fields, so build reuses them instead
            // of opening them again.
            Optional<VersionInfo> runtimeVersions = Optional.ofNullable(fileset.getRuntimeVersions());
            if (!runtimeVersions.isPresent()) {
                return false;
            }
            VersionInfo runtime = runtimeVersions.get();

            try {

                Optional<VersionInfo> installedVersions = Optional.ofNullable(fileset.getInstalledVersions());

                // No installed versions counts as a first install: the jar is copied and the
                // result depends only on whether it now exists.
                if (!installedVersions.isPresent()) {
                    // always copy the jar over to the installed location
                    Path watcherJar = fileset.installWatcherJar();
                    return Files.exists(watcherJar);
                }

                VersionInfo installed = installedVersions.get();

                // Only an exact version match (compareTo == 0) keeps the installed jar as-is
                // without further checks.
                if (runtime.getWatcher().compareTo(installed.getWatcher()) == 0) {
                    return true;
                }

                // canReadDataFiles returns true after deleting incompatible data, so false here
                // means deletion failed; the message set here overwrites the one it wrote.
                if (!canReadDataFiles()) {
                    errorMessage = "Installed version of " + paths.getJvmWatcherJar().getFileName().toString()  //NOI18N
                            + ": " + installed.getWatcher().toString() + " is incompatible with this client: " //NOI18N
                            + runtime.getWatcher().toString() + ". Close other MPLAB clients and restart this client.";//NOI18N
                    return false;
                }

                // can delete the watcher jar for installed version
                if (canReplaceWatcherJar(runtime.getWatcher())) {
                    Path watcherJar = fileset.installWatcherJar();
                    return Files.exists(watcherJar);
                }

                // Reached when canReplaceWatcherJar refuses (live clients, missing store or a
                // runtime error); the different installed jar stays and true is still returned,
                // possibly with errorMessage already set.
                LOGGER.info(() -> "Different jvm-watcher.jars: installed "  //NOI18N
                        + installed.getWatcher() + ", running: " //NOI18N
                        + runtime.getWatcher() + ", but data is compatible");//NOI18N
                return true;

            } catch (IOException ex) {
                // Any IOException from the fileset makes the check fail, with a message naming the
                // shared directory.
                errorMessage = Bundle.Try_Deleting_Dir_Error_Message(ex.getMessage(), paths.getMplabcommDir());
                LOGGER.log(Level.SEVERE, ex, () -> ex.getMessage());
                return false;
            }
        }

        String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Checks whether the installed jvm-watcher.jar may be replaced.
         *
         * @param watcherJarVersion
         * @return
         * <code>true</code>
         * <ul>
         * <li> if no watcher process is running. </li>
         * <li> if no MPLAB client is running and the watcher process was killed. </li>
         * </ul>
         * @throws IOException
         */
        boolean canReplaceWatcherJar(SemanticVersion watcherJarVersion) throws IOException {
            // Flow: an absent or dead watcher gives true without killing anything; a live watcher
            // with no live clients is killed and the terminator's result is returned; a live
            // watcher with live clients gives false.
            try {

                SharedMap<CharSequence, JvmWatcher> watcherStore = tryInitWatcherStore();
                int watcherPid = JavaWatcherManager.getWatcherPid(watcherStore);

                if (watcherPid < 0 || !jvmUtil.isPidStillAlive(watcherPid)) {
                    return true;
                }

                SharedMap<Integer, JvmInstance> mplabClients = tryInitLiveInstancesStore();

                if (mplabClients != null) {

                    // Example: the store lists PIDs 100 and 200 and only 200 is alive, so
                    // errorMessage becomes "Found 1 running clients, PIDs: [200]".
                    List<Integer> runningPids = getRunningClients(mplabClients);

                    if (runningPids.isEmpty()) {
                        return processTerminator.killProcess(watcherPid);
                    } else {
                        String pidMsg = runningPids.stream()
                                .map(String::valueOf)
                                .collect(Collectors.joining(","));
                        errorMessage = "Found " + runningPids.size() + " running clients, PIDs: [" + pidMsg + "]"; //NOI18N
                        LOGGER.info(() -> errorMessage);
                        return false;
                    }

                } else {
                    LOGGER.info(() -> "mplab clients store was null");
                    return false;
                }
            } catch (RuntimeException ex) {
                // Runtime failures from the stores or the terminator are logged and count as "do
                // not replace".
                LOGGER.log(Level.SEVERE, ex, () -> ex.getMessage());
                return false;
            }
        }

        /**
         * Liveness comes from the OS, not from stored timestamps, so a listed PID of an exited
         * process is left out; order follows map iteration.
         */
        List<Integer> getRunningClients(SharedMap<Integer, JvmInstance> mplabClients) {
            List<Integer> runningPids = new ArrayList<>();

            mplabClients.forEach((jvmPid, instance) -> {
                boolean isAlive = jvmUtil.isPidStillAlive(jvmPid);
                if (isAlive) {
                    runningPids.add(jvmPid);
                }
            });

            return runningPids;
        }

        /**
         * Deletes the data files if their schema is incompatible with this
         * client.
         *
         * @return
         * <code>false</code> if incompatible data files could not be deleted.
         */
        boolean canReadDataFiles() throws IOException {

            // Both versions are used without null checks; checkCompatibility calls this only after
            // seeing both non-null. A compatible schema returns true with nothing touched;
            // otherwise the data files are deleted and true means the deletion succeeded.
            VersionInfo installedData = fileset.getInstalledVersions();
            VersionInfo runtimeData = fileset.getRuntimeVersions();
            boolean isCompatible = runtimeData.isDataSchemaCompatible(installedData);

            if (!isCompatible) {
                LOGGER.info(() -> "IPC data is not compatible with this version: " + runtimeData.getWatcher().toString() + ", deleting");
                try {
                    fileset.deleteDatFiles();
                } catch (IOException ex) {
                    errorMessage = Bundle.Try_Deleting_Dir_Error_Message(ex.getMessage(), paths.getMplabcommDir());
                    LOGGER.log(Level.SEVERE, ex, () -> ex.getMessage());
                    return false;
                }
            }
            return true;
        }

        SharedMap<Integer, JvmInstance> tryInitLiveInstancesStore() {

            // Returns an injected or previously opened store, so the call from build after
            // canReplaceWatcherJar gets the same map.
            if (jvmInstances != null) {
                return jvmInstances;
            }

            Path jvmInstancesDat = paths.getLiveJvmsStorage();
            if (jvmInstancesBuilder == null) {
                jvmInstancesBuilder = SharedMapBuilder.of("jvm-instances", jvmInstancesDat.toFile());
            }
            try {
                // Sized for 50 entries; both IOException and RuntimeException give null with an
                // error message, which build turns into okToStart false.
                jvmInstances = jvmInstancesBuilder.keyValue(Integer.class, JvmInstance.class).entries(50).build();
            } catch (IOException | RuntimeException ex) {
                errorMessage = Bundle.Try_Deleting_Dir_Error_Message(ex.getMessage(), paths.getMplabcommDir());
                LOGGER.log(Level.SEVERE, ex, () -> ex.getMessage());
                return null;
            }

            // Lists each existing entry at FINE, showing what earlier clients left in the store.
            jvmInstances.forEach((k, jvmInstance) -> LOGGER.log(Level.FINE, "Found jvm instance: {0} started at: {1}",
                    new Object[]{jvmInstance.getPid(), jvmInstance.getTimestamp()
            }));

            return jvmInstances;
        }

        SharedMap<Integer, JvmPulse> tryInitJvmPulses() {

            // Same caching as the instances store: an injected or earlier opened map is returned
            // unchanged.
            if (pulses != null) {
                return pulses;
            }

            if (pulsesBuilder == null) {
                pulsesBuilder = SharedMapBuilder.of("jvm-pulses", paths.getJvmPulseStorage().toFile());
            }
            try {
                // Sized for 50 entries; any IO or runtime failure gives null and an error message.
                pulses = pulsesBuilder.keyValue(Integer.class, JvmPulse.class).entries(50).build();

            } catch (IOException | RuntimeException ex) {
                errorMessage = Bundle.Try_Deleting_Dir_Error_Message(ex.getMessage(), paths.getMplabcommDir());
                LOGGER.log(Level.SEVERE, ex, () -> ex.getMessage());
                return null;
            }

            pulses.forEach((k, pulse) -> LOGGER.log(Level.FINE,
                    "Found jvm pulse: {0} at epoch {1}", new Object[]{k, pulse.getEpochTimestampMs()} //NOI18N
            ));

            return pulses;
        }

        SharedMap<CharSequence, JvmWatcher> tryInitWatcherStore() {

            // Cached like the other stores, so canReplaceWatcherJar and build share one map.
            if (jvmWatcher != null) {
                return jvmWatcher;
            }

            Path jvmWatcherDat = paths.getJvmWatcherStorage();

            try {
                if (jvmWatcherBuilder == null) {
                    jvmWatcherBuilder = SharedMapBuilder.of("jvm-watcher", jvmWatcherDat.toFile());
                }
                // Sized for a single entry. Only IOException is turned into null here; a
                // RuntimeException from opening propagates to the caller.
                jvmWatcher = jvmWatcherBuilder
                        .keyValue(CharSequence.class, JvmWatcher.class)
                        .entries(1)
                        .averageKey("jvm-watcher")
                        .build();

            } catch (IOException ex) {
                errorMessage = Bundle.Try_Deleting_Dir_Error_Message(ex.getMessage(), paths.getMplabcommDir());
                LOGGER.log(Level.SEVERE, ex, () -> ex.getMessage());
                return null;
            }

            jvmWatcher.forEach((k, watcher) -> LOGGER.log(Level.FINE,
                    "Found jvm watcher entry: {0} pid: {1}, path: {2}", //NOI18N
                    new Object[]{k, watcher.getWatcherPid(), watcher.getWatcherPath()}));
            return jvmWatcher;
        }

        /**
         * The hook thread calls close at JVM exit, so stores are closed and the watcher process is
         * waited on even without an explicit close; an explicit close before exit means close runs
         * twice.
         */
        void initShutdownHook(JavaWatcherManager closeable) {
            Runtime.getRuntime().addShutdownHook(new Thread(()
                    -> {
                closeable.close();
                LOGGER.info(() -> "Closed JavaWatcherManager");
            }));
        }

    }

}
