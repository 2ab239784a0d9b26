/*
 * Holds the versions of the watcher, the IPC SPI and several serialized data schemas, read from a
 * properties stream, and decides whether two such sets can exchange data. createFromStream looks
 * up each key of SharedFileset.VersionProps and turns it into a SemanticVersion through
 * getSemanticVersionFromProp, where a missing or non-string value becomes null rather than an
 * error. isDataSchemaCompatible always requires equal watcher DTO versions and compares the pulse,
 * tool reservation and instance schemas only when both sides carry them. Instances are never
 * changed after construction.
 */
package com.microchip.mplab.libs.shared.state.jvm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.logging.Logger;

public class VersionInfo {
    /*
    A utility class to track objects' and processes' schemas such that disparate components
    can understand each other.
    */
    private final static Logger LOGGER = Logger.getLogger(VersionInfo.class.getName());
    private final SemanticVersion watcher;
    private final SemanticVersion ipcSpi;
    private final SemanticVersion watcherDto;
    /**
     * Empty when the property was missing, which makes isDataSchemaCompatible skip this schema.
     */
    private final Optional<SemanticVersion> pulsesDto;
    private final Optional<SemanticVersion> toolReservationsDto;
    private final Optional<SemanticVersion> instancesDto;

    /**
     * watcher, ipcSpi and watcherDto may also be null when their properties are missing; only the
     * last three are wrapped in Optional. A null watcherDto makes the data incompatible.
     */
    public VersionInfo(SemanticVersion watcher, SemanticVersion ipcSpi, SemanticVersion watcherDto, SemanticVersion pulsesDto, SemanticVersion toolReservationsDto, SemanticVersion instancesDto) {
        this.watcher = watcher;
        this.ipcSpi = ipcSpi;
        this.watcherDto = watcherDto;
        this.pulsesDto = Optional.ofNullable(pulsesDto);
        this.toolReservationsDto = Optional.ofNullable(toolReservationsDto);
        this.instancesDto = Optional.ofNullable(instancesDto);
    }

    public SemanticVersion getWatcher() {
        return watcher;
    }

    public SemanticVersion getIpcSpi() {
        return ipcSpi;
    }

    public SemanticVersion getWatcherDto() {
        return watcherDto;
    }

    public Optional<SemanticVersion> getPulsesDto() {
        return pulsesDto;
    }

    public Optional<SemanticVersion> getToolReservationsDto() {
        return toolReservationsDto;
    }

    public Optional<SemanticVersion> getInstancesDto() {
        return instancesDto;
    }

    /**
     * Returns null when the supplier gives no stream or a VersionException is raised while
     * parsing; an IOException from loading propagates. The stream is closed in all cases.
     */
    public static VersionInfo createFromStream(Supplier<InputStream> stream) throws IOException {
        try (InputStream is = stream.get()) {
            if (is != null) {
                Properties props = new Properties();
                props.load(is);

                try {

                    // Each key is read on its own, so a missing key yields null for that version
                    // only and does not stop the others.
                    SemanticVersion jvmWatcherVersion = getSemanticVersionFromProp(props, SharedFileset.VersionProps.JVM_WATCHER_VERSION_PROP.getKey());
                    SemanticVersion jvmInstanceDtoVersion = getSemanticVersionFromProp(props, SharedFileset.VersionProps.JVMINSTANCE_DTO_VERSION.getKey());
                    SemanticVersion jvmPulseDtoVersion = getSemanticVersionFromProp(props, SharedFileset.VersionProps.JVMPULSE_DTO_VERSION.getKey());
                    SemanticVersion jvmWatcherDtoVersion = getSemanticVersionFromProp(props, SharedFileset.VersionProps.JVMWATCHER_DTO_VERSION.getKey());
                    SemanticVersion toolReservationDtoVersion = getSemanticVersionFromProp(props, SharedFileset.VersionProps.TOOLRESERVATION_DTO_VERSION.getKey());
                    SemanticVersion mplabIpcSpiVersion = getSemanticVersionFromProp(props, SharedFileset.VersionProps.MPLAB_IPC_SPI_VERSION_PROP.getKey());

                    // The arguments are reordered to the constructor's order: watcher, IPC SPI,
                    // watcher DTO, then pulse, tool reservation and instance DTOs.
                    return new VersionInfo(jvmWatcherVersion, mplabIpcSpiVersion, jvmWatcherDtoVersion, jvmPulseDtoVersion, toolReservationDtoVersion, jvmInstanceDtoVersion);

                } catch (VersionException ex) {
                    LOGGER.info(() -> ex.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * Tests whether the serialized data structures in 'other' could be
     * considered compatible with this.
     * <p>
     * Obviously the more missing information from other, the lower probability of
     * compatibility testing. If one cannot be considered compatible, however, they
     * are definitely not compatible.
     */
    public boolean isDataSchemaCompatible(Object other) {
        // Null or any other type is never compatible.
        if (!(other instanceof VersionInfo)) {
            return false;
        }

        var right = (VersionInfo) other;

        // watcherDto is always compared and must match exactly; a missing one never matches.
        boolean isCompatible = this.watcherDto != null && right.watcherDto != null
                && this.watcherDto.compareTo(right.watcherDto) == 0;

        // Example: if this has a pulse version and right does not, pulses are skipped and the
        // result rests on the watcher DTO and the remaining schemas.
        if (this.pulsesDto.isPresent() && right.pulsesDto.isPresent()) {
            isCompatible &= this.pulsesDto.get().compareTo(right.pulsesDto.get()) == 0;
        }

        if (this.toolReservationsDto.isPresent() && right.toolReservationsDto.isPresent()) {
            isCompatible &= this.toolReservationsDto.get().compareTo(right.toolReservationsDto.get()) == 0;
        }

        if (this.instancesDto.isPresent() && right.instancesDto.isPresent()) {
            isCompatible &= this.instancesDto.get().compareTo(right.instancesDto.get()) == 0;
        }

        return isCompatible;
    }

    /**
     * Properties.get returns Object, so only String values are parsed; e.g. an absent key logs and
     * returns null.
     */
    static SemanticVersion getSemanticVersionFromProp(Properties props, String key) {
        Object prop = props.get(key);

        if (prop instanceof String) {
            return SemanticVersion.from((String) prop);
        } else {
            LOGGER.info(() -> "Could not read prop for " + key);
            return null;
        }
    }

    /**
     * Unchecked, so it passes through getSemanticVersionFromProp without a throws clause and is
     * caught in createFromStream.
     */
    public static class VersionException extends RuntimeException {
        public static final long serialVersionUID = 1L;

        public VersionException(String msg) {
            super(msg);
        }
    }
}
