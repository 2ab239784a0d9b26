/*
 * Manages the files this module keeps in the shared state directory described by SharedStatePaths.
 * It copies the packaged watcher jar and its version properties from classpath resources onto
 * disk, and reads version properties both from disk (installed) and from the classpath (runtime).
 * It also writes property resources to temp files and deletes the .dat files. create() fills both
 * version caches; the getters return a cached value whenever one is set, so a fileset does not see
 * a version file rewritten after that read. Resources are resolved relative to
 * JavaWatcherManager's class, so "resources/..." paths are found in that class's package.
 */
package com.microchip.mplab.libs.shared.state.jvm;

import com.microchip.mplab.ipc.dto.JvmInstance;
import com.microchip.mplab.ipc.util.SharedStatePaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.filesystems.FileUtil;
import org.openide.modules.InstalledFileLocator;

public final class SharedFileset {
    private static final Logger LOGGER = Logger.getLogger(SharedFileset.class.getName());
    /**
     * Read from the on-disk version file; stays null if the file is missing, cannot be opened or
     * its versions cannot be parsed.
     */
    private VersionInfo installedVersions;
    /**
     * Read from the classpath resource; stays null if it could not be read, so the next getter
     * call tries again.
     */
    private VersionInfo runtimeVersions;
    private SharedStatePaths paths;

    /**
     * Instances come only from create, which sets paths before any method uses it.
     */
    private SharedFileset() {
    }

    public static SharedFileset create() {
        return create(SharedStatePaths.getDefault());
    }

    /**
     * The overload takes other paths. An IOException while reading installed versions is only
     * logged, so create still returns a fileset with a null installed cache.
     */
    static SharedFileset create(SharedStatePaths paths) {
        SharedFileset fileset = new SharedFileset();
        fileset.paths = paths;

        try {
            fileset.installedVersions = fileset.getInstalledVersions();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, ex, () -> ex.getMessage());
        }

        fileset.runtimeVersions = fileset.getRuntimeVersions();
        return fileset;
    }

    /**
     * Writes from a .properties file in a resource to a supplied path.
     */
    void writePropResourceFile(String resourcePath, Path outputPath, Properties overrideProps) throws IOException {
        // Opening the output stream creates or truncates outputPath before the resource is read. A
        // missing resource gives a null stream, on which Properties.load throws
        // NullPointerException.
        try (InputStream is = JavaWatcherManager.class.getResourceAsStream(resourcePath);
                OutputStream fos = Files.newOutputStream(outputPath);) {
            Properties props = new Properties();
            props.load(is);
            // Override keys replace resource keys, e.g. resource a=1 with override a=2 writes a=2.
            props.putAll(overrideProps);

            props.store(fos, "Original");
        }
    }

    /*
    Location of the jvm-watcher jar in the shared state
     */
    public File getJvmWatcherJar() throws IOException {
        return paths.getJvmWatcherJar().toFile();
    }

    /**
     * Installs the packaged jvm-watcher jar file in the common shared app data
     * dir, if it does not exist there yet or the existing one is writable.
     *
     * @return the path the watcher jar on disk, whether is existed or was
     * created.
     * @throws IOException
     */
    public Path installWatcherJar() throws IOException {
        Path watcherJarOnDisk = paths.getJvmWatcherJar();
        boolean jarExists = Files.exists(watcherJarOnDisk);

        // If the jar is missing, its parent directories are created first so the copy has a
        // target.
        if (!jarExists) {
            Files.createDirectories(watcherJarOnDisk.getParent());
        }

        // An existing jar is only replaced if it is writable.
        boolean overWrite = jarExists && Files.isWritable(watcherJarOnDisk);

        // Three cases: missing jar is written, writable jar is overwritten, read-only jar is left
        // and its version file is not rewritten.
        if (overWrite || !jarExists) {

            // From classpath source to disk source
            try (InputStream is = JavaWatcherManager.class.getResourceAsStream("resources/" + watcherJarOnDisk.getFileName().toString())) {
                Files.copy(is, watcherJarOnDisk, StandardCopyOption.REPLACE_EXISTING);
            }

            // The version file is rewritten only together with the jar, so the two on disk come
            // from the same package; no overrides are applied.
            Path versionProperties = paths.getVersionInfo();
            writePropResourceFile("resources/" + versionProperties.getFileName().toString(), versionProperties, new Properties());
        }

        return watcherJarOnDisk;
    }

    public File getMplabIpcJar() throws IOException, URISyntaxException {
        // The code source location is the jar or directory that holds JvmInstance;
        // archiveOrDirForURL turns that URL into a File.
        URL resolvedFileURL = JvmInstance.class.getProtectionDomain().getCodeSource().getLocation();
        return FileUtil.archiveOrDirForURL(resolvedFileURL);
    }

    /**
     * Returns null when the supplier gives a null stream or the key is absent; the stream is
     * closed either way.
     */
    public Object readPropFromStream(String propName, Supplier<InputStream> stream) throws IOException {
        try (InputStream is = stream.get()) {
            if (is != null) {
                Properties props = new Properties();
                props.load(is);

                return props.get(propName);
            }
        }

        return null;
    }

    public VersionInfo getRuntimeVersions() {
        if (runtimeVersions != null) {
            return runtimeVersions;
        }

        try {
            // A null resource or a VersionException makes createFromStream return null, which also
            // leaves the cache empty for a retry.
            runtimeVersions = VersionInfo.createFromStream(() -> JavaWatcherManager.class.getResourceAsStream("resources/version-info.properties"));
        } catch (IOException ex) {
            LOGGER.log(Level.INFO, ex, () -> ex.getMessage());
            return null;
        }

        return runtimeVersions;
    }

    public VersionInfo getInstalledVersions() throws IOException {
        if (installedVersions != null) {
            return installedVersions;
        }

        // A missing file returns null without caching, so a file created later is read on a later
        // call.
        Path versionInfoOnDisk = paths.getVersionInfo();
        if (!Files.exists(versionInfoOnDisk)) {
            return null;
        }

        // An open failure is logged and turned into a null stream, which createFromStream answers
        // with null; an IOException from loading the properties still propagates.
        installedVersions = VersionInfo.createFromStream(() -> {
            try {
                return Files.newInputStream(versionInfoOnDisk);
            } catch (IOException ex) {
                LOGGER.log(Level.INFO, ex, () -> ex.getMessage());
                return null;
            }
        });

        if (installedVersions == null) {
            LOGGER.info(() -> "Could not read " + VersionProps.JVM_WATCHER_VERSION_PROP.getKey() + " from " + versionInfoOnDisk);
        }

        return installedVersions;
    }

    /**
     * Property keys shared by the version file and VersionInfo.createFromStream.
     */
    enum VersionProps {
        JVM_WATCHER_VERSION_PROP("jvm-watcher-version"),
        MPLAB_IPC_SPI_VERSION_PROP("mplab-ipc-spi-version"),
        JVMINSTANCE_DTO_VERSION("com.microchip.mplab.ipc.dto.JvmInstance.version"),
        JVMPULSE_DTO_VERSION("com.microchip.mplab.ipc.dto.JvmPulse.version"),
        JVMWATCHER_DTO_VERSION("com.microchip.mplab.ipc.dto.JvmWatcher.version"),
        TOOLRESERVATION_DTO_VERSION("com.microchip.mplab.ipc.dto.ToolReservation.version");

        private final String key;

        private VersionProps(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Needs both version sets and both watcher versions to be non-null; true only when compareTo
     * ranks the disk version below the runtime one, so equal versions give false.
     */
    public boolean shouldUpdateWatcherJar() throws IOException {
        SemanticVersion diskVersion = this.getInstalledVersions().getWatcher();
        SemanticVersion thisVersion = this.getRuntimeVersions().getWatcher();

        return diskVersion.compareTo(thisVersion) < 0;
    }

    /**
     * Returns a resource from within the shared package, as a disk properties
     * file that users of this invocation are free to delete if they choose.
     */
    public File getResourcePropertiesFile(String tempFilePrefix, String resourcePath, Properties overrideProps) {
        try {
            // The temp file goes to the default temp directory; the caller owns it and may delete
            // it.
            Path tempProps = Files.createTempFile(tempFilePrefix, ".properties");
            this.writePropResourceFile(resourcePath, tempProps, overrideProps);
            return tempProps.toFile();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, ex, () -> ex.getMessage());

            // Fall back on the installed file that lives inside this NB plugin, if one
            // can be found.
            return InstalledFileLocator.getDefault().locate("bin/watcher.logging.properties", "com.microchip.mplab.libs.shared.state", false);
        }
    }

    public void deleteDatFiles() throws IOException {
        Set<Path> allDatFiles = paths.getAllDatFiles();

        // Deletion stops at the first failure, which is logged and rethrown, so files after it are
        // left in place.
        for (Path p : allDatFiles) {
            try {
                Files.deleteIfExists(p);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, ex, () -> ex.getMessage());
                throw ex;
            }
        }
    }
}
