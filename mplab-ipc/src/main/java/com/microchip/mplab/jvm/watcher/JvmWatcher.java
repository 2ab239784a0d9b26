/*
 * Runs a standalone watcher process: main parses command-line options into a JvmWatcherConfig,
 * then start prepares three store file locations, attaches a file log and builds a
 * WatcherDataStore from those paths and the config. The store runs on its own thread, which leaves
 * the main thread free to read console commands in interactive mode until quit, exit or q closes
 * the store and ends the process. The config also takes the timeout and server hostname from
 * system properties. A socket port reaches the builder only when one was given with -s or
 * --socket.
 */
package com.microchip.mplab.jvm.watcher;

import com.microchip.mplab.ipc.util.SharedStatePaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * This standalone application keeps track of all mplab-jvm communication.
 */
public class JvmWatcher {

    public static void main(String[] args) throws IOException {
        JvmWatcherConfig config = new JvmWatcherConfig();
        try {
            // A missing or non-numeric port after the socket option is rethrown from here, so the
            // process prints the message and exits with status 1 before any store is created.
            config.processArgs(args);
        } catch (Exception ex) {
            System.err.println("Could not start: " + ex.getMessage());
            ex.printStackTrace(System.err);
            System.exit(1);
        }

        JvmWatcher watcher = new JvmWatcher(config);

        watcher.start();

    }

    private static final SharedStatePaths PATHS = SharedStatePaths.getDefault();
    private static final Logger LOGGER = Logger.getLogger(JvmWatcher.class.getName());

    private final JvmWatcherConfig config;
    /**
     * Set only when the log file could be opened, and kept so the handler stays referenced after
     * configureLogging returns.
     */
    private FileHandler fh;

    public JvmWatcher(JvmWatcherConfig config) {
        this.config = config;
    }

    /**
     * Sends log output to a single file of at most 500000 bytes, with one generation and no
     * append, so each run starts the file afresh. The handler goes on the package logger, so every
     * logger named under this package, LOGGER included, writes to it through the parent chain.
     * Failures are only logged, and start goes on without the file handler.
     */
    void configureLogging() {
        try {
            Path jvmWatcherLog = PATHS.getJvmWatcherLog();
            // The parent directory is created only when it is missing, and its existence is
            // checked again after creation before any handler is made.
            if (!Files.exists(jvmWatcherLog.getParent())) {
                Path parentDir = Files.createDirectories(jvmWatcherLog.getParent());
                if (!Files.exists(parentDir)) {
                    LOGGER.severe("Could not create file handler for jvm-watcher.log");
                    return;
                }
            }
            Logger logger = Logger.getLogger(JvmWatcher.class.getPackage().getName());
            fh = new FileHandler(jvmWatcherLog.toString(), 500000, 1, false);
            logger.addHandler(fh);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);
        } catch (IOException | SecurityException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    public void start() throws IOException {
        // Each location has its parent directory made here, and a failure to make one ends the
        // process inside getStorePath.
        Path jvmInstances = getStorePath(PATHS.getLiveJvmsStorage());
        Path watcherPath = getStorePath(PATHS.getJvmWatcherStorage());
        Path jvmPulses = getStorePath(PATHS.getJvmPulseStorage());

        try {
            // Logging is set up before the builder runs so that later messages from this class
            // reach the file.
            configureLogging();
            final WatcherDataStore.WatcherDataStoreBuilder builder = WatcherDataStore.WatcherDataStoreBuilder.of(jvmInstances, watcherPath, jvmPulses)
                    .dumpStores(config.shouldDumpStoreFiles())
                    .timeoutSeconds(config.getTimeoutSeconds());
            // The default port of -1 means no socket was requested. Any value of 0 or above, such
            // as from -s 5000, also passes the hostname from jvm.watcher.hostname, which defaults
            // to 127.0.0.1.
            if (config.getSocketPort() >= 0) {
                builder.socketPort(config.getSocketPort())
                        .serverHostname(config.getServerHostName());
            }
            WatcherDataStore store = builder.create();
            if (store == null) {
                LOGGER.severe(() -> "Could not start jvm-watcher");
                System.exit(1);
            }

            // The store runs on a separate thread so start can go on to the console loop. The
            // thread is not a daemon, so the JVM does not exit while it runs.
            Thread storeThread = new Thread(() -> {
                store.start();
            });
            storeThread.start();

            if (config.isInteractive()) {
                Scanner scanner = new Scanner(System.in);
                // Lines other than quit, exit or q are ignored, and the loop ends only through
                // System.exit.
                while (true) {
                    String action = scanner.nextLine();
                    switch (action) {
                        case "quit":
                        case "exit":
                        case "q":
                            scanner.close();
                            // The store is closed only if it is not already closed, and then the
                            // process exits with status 0.
                            if (!store.isClosed()) {
                                store.close();
                            }
                            System.exit(0);
                            return;
                        default:
                            break;
                    }
                }
            }

        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the same path after making sure its parent directory exists; the file itself is not
     * created. On an IOException it logs and returns null, which the caller passes on unchanged.
     */
    static Path getStorePath(Path storePath) {
        try {
            if (!Files.exists(storePath)) {
                Path dir = Files.createDirectories(storePath.getParent());
                if (dir == null) {
                    LOGGER.log(Level.INFO, "Could not start jvm-watcher: could not create parent dir for store file: {0}", storePath);
                    System.exit(1);
                }
            }
            return storePath;
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * A double-dash argument matches a longer variant only by exact name, and a single-dash
     * argument matches a one-letter variant as a group of letters, so "-di" matches "d". The loop
     * returns on the first variant whose rule applies, so "--dump" is tested against "d" as
     * "-dump", which contains "d". A null value is never an option.
     */
    static boolean isOption(String value, String... variants) {
        if (value == null) {
            return false;
        }
        final String dashDash = "--";
        final String dash = "-";
        for (String variant : variants) {
            if (value.startsWith(dashDash) && variant.length() > 1) {
                return value.substring(dashDash.length()).equals(variant);
            } else if (value.startsWith(dash) && variant.length() == 1) {
                return value.substring(dash.length()).contains(variant);
            }
        }
        return false;
    }

    /**
     * processArgs resets interactive mode and the port on each call, while the dump flag stays set
     * once set.
     */
    public static class JvmWatcherConfig {

        private boolean isInteractive = false;
        private int socketPort = -1;
        private final String serverHostName = System.getProperty("jvm.watcher.hostname", "127.0.0.1");
        private int timeoutSeconds;
        private boolean dumpStoreFiles;

        /**
         * A non-numeric jvm.watcher.timeout such as "abc" is logged, and 60 is kept because it is
         * assigned before parsing.
         */
        public JvmWatcherConfig() {
            String timeoutSecondsValue = System.getProperty("jvm.watcher.timeout", "60");
            this.timeoutSeconds = 60;
            try {
                this.timeoutSeconds = Integer.parseInt(timeoutSecondsValue);
            } catch (NumberFormatException ex) {
                LOGGER.log(Level.INFO, "Invalid timeout parameter, defaulting to {0}", this.timeoutSeconds);
            }
        }

        /**
         * Walks the arguments in order and skips null entries. The socket option takes the
         * following argument as its port by advancing i, so "-s 5000 -i" sets port 5000 and
         * interactive mode.
         */
        void processArgs(String[] args) {
            isInteractive = false;
            socketPort = -1;
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) {
                    continue;
                }
                final String arg = args[i];
                if (isOption(arg, "i", "interactive")) {
                    isInteractive = true;
                } else if (isOption(arg, "s", "socket")) {
                    try {
                        socketPort = Integer.parseInt(args[++i]);
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        System.err.println("Expected port number for socket option");
                        throw ex;
                    } catch (NumberFormatException ex) {
                        System.err.println("Invalid port number passed to socket option: " + args[i]);
                        throw ex;
                    }
                }
                // Not chained to the options above, so combined letters such as "-di" set both.
                if (isOption(arg, "d", "dump")) {
                    dumpStoreFiles = true;
                }
            }
        }

        public boolean isInteractive() {
            return isInteractive;
        }

        public int getSocketPort() {
            return socketPort;
        }

        public String getServerHostName() {
            return serverHostName;
        }

        public boolean shouldDumpStoreFiles() {
            return dumpStoreFiles;
        }

        public int getTimeoutSeconds() {
            return timeoutSeconds;
        }

    }

}
