package com.microchip.mplab.ipc;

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
}
