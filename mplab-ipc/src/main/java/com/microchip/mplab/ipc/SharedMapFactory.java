/*
 * Creates the Chronicle Map persisted to one file from a configured builder, either freshly or by
 * recovering the existing file. createSharedMap makes up to two attempts. An IOException on the
 * first attempt is logged and the file is deleted, so the second attempt starts without the old
 * file. If both attempts fail it returns null. The package-private constructor lets store creation
 * and file deletion be replaced by other functions.
 */
package com.microchip.mplab.ipc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.openhft.chronicle.map.ChronicleMap;
import net.openhft.chronicle.map.ChronicleMapBuilder;

public class SharedMapFactory<K, V> {

    private static final Logger LOGGER = Logger.getLogger(SharedMapFactory.class.getName());
    private final IOFunction<Boolean, ChronicleMap<K, V>> storeFactory;
    private final IOFunction<Path, Boolean> fileDeleter;
    private final ChronicleMapBuilder<K, V> builder;
    private final File persistenceFile;

    public SharedMapFactory(ChronicleMapBuilder<K, V> builder, File persistenceFile) {
        this.builder = builder;
        this.persistenceFile = persistenceFile;
        storeFactory = this::createStore;
        fileDeleter = Files::deleteIfExists;
    }

    SharedMapFactory(ChronicleMapBuilder<K, V> builder, File persistenceFile, IOFunction<Boolean, ChronicleMap<K, V>> storeFactory, IOFunction<Path, Boolean> fileDeleter) {
        this.builder = builder;
        this.persistenceFile = persistenceFile;
        this.storeFactory = storeFactory;
        this.fileDeleter = fileDeleter;
    }

    /**
     * The second attempt runs only after the first returned null, which also means the file was
     * just deleted or its deletion failed and was logged.
     */
    public ChronicleMap<K, V> createSharedMap(boolean recoverCorruptedFile) {
        ChronicleMap<K, V> store = tryCreateStore(recoverCorruptedFile);
        if (store == null) {
            return tryCreateStore(recoverCorruptedFile);
        }
        return store;
    }

    private ChronicleMap<K, V> tryCreateStore(boolean recoverCorruptedFile) {
        try {
            return storeFactory.apply(recoverCorruptedFile);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, ex, () -> ex.getMessage());
            // Deletion failures are logged at INFO and swallowed, so the caller always receives
            // null on an IOException.
            tryDeleteFile(persistenceFile.toPath());
            // Returning a null instance
            return null;
        }
    }

    private void tryDeleteFile(Path persistenceFile) {
        try {
            fileDeleter.apply(persistenceFile);
        } catch (IOException ex) {
            LOGGER.log(Level.INFO, ex, () -> ex.getMessage());
        }
    }

    private ChronicleMap<K, V> createStore(boolean recoverCorruptedFile) throws IOException {
        // Parent directories are created only when the file itself is missing.
        if (!persistenceFile.exists()) {
            Files.createDirectories(persistenceFile.toPath().getParent());
        }
        if (recoverCorruptedFile) {
            // Recovery mode opens the existing file through recoverPersistedTo with true as its
            // second argument. Otherwise createPersistedTo is used.
            return builder.recoverPersistedTo(persistenceFile, true);
        }
        return builder.createPersistedTo(persistenceFile);
    }

    @FunctionalInterface
    interface IOFunction<T, R> {

        public R apply(T arg) throws IOException;
    }

}
