/*
 * Works out where the shared state files live and exposes each path. The base directory is
 * ~/.mplabcomm unless the mplabcomm.store.override system property names another. The optional
 * mplabcomm.store.subdir property adds a subdirectory under that base. Every other path is a fixed
 * file name inside that directory, and the four .dat stores are also gathered into one set.
 * getDefault returns the instance built at class load, so later changes to those properties do not
 * affect it.
 */
package com.microchip.mplab.ipc.util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class SharedStatePaths {

    private static final Logger LOGGER = Logger.getLogger(SharedStatePaths.class.getName());
    private static final SharedStatePaths INSTANCE = new SharedStatePaths();
    private final Path mplabcommDir;
    private final Path jvmWatcherStore;
    private final Path liveJvmsStore;
    private final Path toolReservationsStore;
    private final Path jvmPulseStore;
    private final Path jvmWatcherJar;
    private final Path versionInfoProperties;
    private final Path jvmWatcherLog;
    private final Set<Path> allDatFiles = new HashSet<>();

    /**
     * Each call reads the system properties afresh, so a separately built instance can see
     * different values from the shared one.
     */
    SharedStatePaths() {
        String userHome = System.getProperty("user.home");
        // A missing user.home is only logged at SEVERE; construction continues.
        if (userHome == null) {
            LOGGER.severe(() -> "user.home is not set");
        }
        Path mplabCommDefault = Paths.get(userHome).resolve(".mplabcomm");
        // With no subdir property, the empty default makes resolve return the base itself, such as
        // /home/u/.mplabcomm. With subdir "a", the result is /home/u/.mplabcomm/a.
        String mplabCommSubdir = System.getProperty(MPLABCOMM_STORE_SUBDIR, "");
        // The override replaces the whole base, including the .mplabcomm part; the subdir is still
        // appended to it.
        String mplabcommDirString = System.getProperty(MPLABCOMM_STORE_OVERRIDE, mplabCommDefault.toString());
        mplabcommDir = Paths.get(mplabcommDirString).resolve(mplabCommSubdir);
        jvmWatcherStore = mplabcommDir.resolve("jvm-watcher.dat");
        liveJvmsStore = mplabcommDir.resolve("live-jvms.dat");
        jvmPulseStore = mplabcommDir.resolve("jvm-pulse.dat");
        toolReservationsStore = mplabcommDir.resolve("tool-reservations.dat");
        jvmWatcherJar = mplabcommDir.resolve("jvm-watcher.jar");
        versionInfoProperties = mplabcommDir.resolve("version-info.properties");
        jvmWatcherLog = mplabcommDir.resolve("jvm-watcher.log");
        // Only the four .dat stores go into this set. The jar, properties and log files are left
        // out.
        allDatFiles.addAll(Arrays.asList(jvmWatcherStore, liveJvmsStore, jvmPulseStore, toolReservationsStore));
    }

    public static SharedStatePaths getDefault() {
        return INSTANCE;
    }

    public Path getMplabcommDir() {
        return mplabcommDir;
    }

    public Path getJvmWatcherStorage() {
        return jvmWatcherStore;
    }

    public Path getLiveJvmsStorage() {
        return liveJvmsStore;
    }

    public Path getJvmPulseStorage() {
        return jvmPulseStore;
    }

    public Path getJvmWatcherJar() {
        return jvmWatcherJar;
    }

    public Path getVersionInfo() {
        return versionInfoProperties;
    }

    public Path getToolReservationsStorage() {
        return toolReservationsStore;
    }

    public Path getJvmWatcherLog() {
        return jvmWatcherLog;
    }
    
    /**
     * Returns the set itself, not a copy. A caller that adds or removes entries changes what every
     * other user of the shared instance sees.
     */
    public Set<Path> getAllDatFiles() {
        return allDatFiles;
    }

    /**
     * Names of the system properties that the constructor reads to place the store directory.
     */
    public static final String MPLABCOMM_STORE_OVERRIDE = "mplabcomm.store.override";
    public static final String MPLABCOMM_STORE_SUBDIR = "mplabcomm.store.subdir";
}
