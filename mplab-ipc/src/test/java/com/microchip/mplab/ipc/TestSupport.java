package com.microchip.mplab.ipc;

import com.microchip.mplab.ipc.SharedMapChronicle.SharedMapBuilder;
import com.microchip.mplab.ipc.dto.JvmInstance;
import com.microchip.mplab.ipc.dto.JvmPulse;
import com.microchip.mplab.ipc.dto.JvmWatcher;
import com.microchip.mplab.ipc.spi.SharedMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Store folders and client processes for the tests.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Returns the folder, created and emptied of the files an earlier run left.
     */
    public static Path freshDir(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (var files = Files.list(dir)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.delete(file);
                }
            }
        }
        return Files.createDirectories(dir);
    }

    /**
     * Starts a JVM on the test class path, with the JDK 17 flags and the given store folder.
     */
    public static Process startJvm(Path storeDir, String mainClass, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(Arrays.asList(System.getProperty("test.jvm.flags").split(" ")));
        cmd.add("-Dmplabcomm.store.override=" + storeDir.toAbsolutePath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /**
     * Polls the condition every 100 ms; false when it is still unmet after the given time.
     */
    public static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    /**
     * Opens live-jvms.dat in the folder, as the watcher and the clients open it.
     */
    public static SharedMap<Integer, JvmInstance> openInstances(Path dir) throws IOException {
        return SharedMapBuilder.<Integer, JvmInstance>of("jvm-instances", dir.resolve("live-jvms.dat").toFile())
                .keyValue(Integer.class, JvmInstance.class).entries(50).build();
    }

    /**
     * Opens jvm-watcher.dat in the folder, as the watcher and the clients open it.
     */
    public static SharedMap<CharSequence, JvmWatcher> openWatcher(Path dir) throws IOException {
        return SharedMapBuilder.<CharSequence, JvmWatcher>of("jvm-watcher", dir.resolve("jvm-watcher.dat").toFile())
                .keyValue(CharSequence.class, JvmWatcher.class).entries(1).averageKey("jvm-watcher").build();
    }

    /**
     * Opens jvm-pulse.dat in the folder, as the watcher and the clients open it.
     */
    public static SharedMap<Integer, JvmPulse> openPulses(Path dir) throws IOException {
        return SharedMapBuilder.<Integer, JvmPulse>of("jvm-pulses", dir.resolve("jvm-pulse.dat").toFile())
                .keyValue(Integer.class, JvmPulse.class).entries(50).build();
    }
}
