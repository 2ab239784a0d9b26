package com.microchip.mplab.libs.shared.state.jvm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Utilities;

/**
 * Utility to terminate a process by pid using the platform's kill command.
 *
 */
public class ProcessTerminator {
    private static final Logger LOGGER = Logger.getLogger(ProcessTerminator.class.getName());

    private ExecutorService pool;
    private final ForceOs forceOs;
    private Function<List<String>, ProcessBuilder> processBuilderFactory;
    private final int processTimeoutMillis;
    private Process killProcess;

    public ProcessTerminator() {
        // A null OS means the platform is detected. The defaults are plain ProcessBuilder, a 30 s
        // (30000 ms) timeout and a single-thread pool.
        this(null, null, (int) TimeUnit.SECONDS.toMillis(30), null);
    }

    ProcessTerminator(ForceOs os,
            Function<List<String>, ProcessBuilder> processBuilderFactory,
            int timeoutMillis,
            ExecutorService threadPool) {

        this.forceOs = os;

        if (processBuilderFactory == null) {
            this.processBuilderFactory = (args) -> new ProcessBuilder(args);
        } else {
            this.processBuilderFactory = processBuilderFactory;
        }

        if (threadPool == null) {
            this.pool = Executors.newSingleThreadExecutor();
        } else {
            this.pool = threadPool;
        }

        this.processTimeoutMillis = timeoutMillis;
    }

    /**
     * Returns null when no OS is forced and the platform is neither Unix nor Windows.
     */
    BiFunction<Integer, Boolean, List<String>> getKillCommand() {
        BiFunction<Integer, Boolean, List<String>> genKillCommand = null;
        if ((forceOs == null && Utilities.isUnix())
                || (ForceOs.UNIX == forceOs)) {
            genKillCommand = this::unixKillCmd;
        } else if ((forceOs == null && Utilities.isWindows())
                || (ForceOs.WINDOWS == forceOs)) {
            genKillCommand = this::windowsKillCmd;
        }
        return genKillCommand;
    }

    /**
     * Attempts to kill a process. Returns after the kill command finishes (or retries fail).
     * The first attempt is a plain kill, the last one is forced.
     *
     * @param pid the process id of the process we should attempt to kill
     * @return true if the kill command exited successfully. False if the OS is not
     * recognized, or we encountered errors.
     */
    public boolean killProcess(int pid) {
        BiFunction<Integer, Boolean, List<String>> killCommand = getKillCommand();

        if (killCommand == null) { // OS not recognized
            return false;
        }

        try {
            // The pool of an earlier call is shut down, so a later call starts a new one.
            if (pool.isShutdown()) {
                pool = Executors.newSingleThreadExecutor();
            }
            // Two attempts: the first is a plain kill, the second (lastRetry) is forced with -9 or
            // /f.
            for (int retries = 0; retries < 2; ++retries) {
                boolean lastRetry = retries >= 1;
                var killTask = createKillFuture(killCommand, pid, lastRetry);

                try {
                    // A kill command that runs past the timeout throws TimeoutException. On the
                    // first attempt that moves on to the forced one.
                    killTask.get(processTimeoutMillis, TimeUnit.MILLISECONDS);

                    final int EXIT_CODE_GOOD = 0;
                    // Only exit code 0 counts. A nonzero code on the first attempt falls through
                    // to the forced one, and on the last it ends with false.
                    if (killProcess.exitValue() == EXIT_CODE_GOOD) {
                        return true;
                    }
                } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                    LOGGER.log(Level.INFO, ex, () -> ex.getMessage());
                    if (lastRetry) {
                        return false;
                    }
                }
            }

            return false;
        } catch (IOException ex) {
            LOGGER.log(Level.INFO, ex, () -> ex.getMessage());
            return false;
        } finally {
            // The pool is shut down after each call, so its thread does not outlive the call.
            this.pool.shutdown();
        }
    }

    // Starts the kill command and returns a future that completes once it has exited.
    Future<?> createKillFuture(BiFunction<Integer, Boolean, List<String>> killCommand, int pid, boolean force) throws IOException {
        ProcessBuilder pb = this.processBuilderFactory.apply(killCommand.apply(pid, force));
        pb.redirectErrorStream(true);
        killProcess = pb.start();
        // killProcess holds the most recently started process, which waitForExit polls; the future
        // completes when that process has exited.
        return pool.submit(this::waitForExit);
    }

    /**
     * Example: pid 1234 with force gives [kill, -9, 1234], and without force [kill, 1234].
     */
    List<String> unixKillCmd(int pid, boolean force) {
        List<String> args = new ArrayList<>();
        args.add("kill");
        if (force) {
            args.add("-9");
        }
        args.add(Integer.toString(pid));

        return args;
    }

    /**
     * Example: pid 1234 with force gives [taskkill, /f, /pid, 1234].
     */
    List<String> windowsKillCmd(int pid, boolean force) {
        List<String> args = new ArrayList<>();
        args.add("taskkill");
        if (force) {
            args.add("/f");
        }
        args.add("/pid");
        args.add(Integer.toString(pid));

        return args;
    }

    /**
     * Returns at once if no process was started; otherwise yields until the current kill process
     * is no longer alive.
     */
    void waitForExit() {
        while (killProcess != null && killProcess.isAlive()) {
            try {
                Thread.sleep(0);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    enum ForceOs {
        WINDOWS, UNIX
    }
}
