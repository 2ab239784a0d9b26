/*
 * Checks how VersionInfo reads version-info properties and compares data schema versions, and how
 * SemanticVersion orders and parses version text, using properties built in memory rather than
 * read from disk.
 */
package com.microchip.mplab.libs.shared.state.jvm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionInfoTest {

    /**
     * Builds the properties with fixed watcher and SPI versions; a null data version leaves its
     * key out entirely, so the parsed VersionInfo holds no version for that record type, and the
     * stream supplier opens a new stream each time it is called.
     */
    private static VersionInfo versions(String watcherData, String pulseData) throws IOException {
        String props = "jvm-watcher-version=1.2.0\nmplab-ipc-spi-version=1.0.0\n"
                + (watcherData == null ? "" : "com.microchip.mplab.ipc.dto.JvmWatcher.version=" + watcherData + "\n")
                + (pulseData == null ? "" : "com.microchip.mplab.ipc.dto.JvmPulse.version=" + pulseData + "\n");
        return VersionInfo.createFromStream(() -> new ByteArrayInputStream(props.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void dataIsCompatibleWhenEveryVersionBothSidesHoldMatches() throws IOException {
        // Only JvmWatcher is present on both sides here (the second lacks JvmPulse), so only that
        // pair is compared and 1.0.0 matches; a different number on either shared key fails.
        assertTrue(versions("1.0.0", "1.0.0").isDataSchemaCompatible(versions("1.0.0", null)));
        assertFalse(versions("1.0.0", "1.0.0").isDataSchemaCompatible(versions("1.1.0", "1.0.0")));
        assertFalse(versions("1.0.0", "1.0.0").isDataSchemaCompatible(versions("1.0.0", "2.0.0")));
        // Comparing against an object that is not a VersionInfo, or against one with no data
        // versions in common, gives false.
        assertFalse(versions("1.0.0", null).isDataSchemaCompatible("1.0.0"));
        assertFalse(versions("1.0.0", null).isDataSchemaCompatible(versions(null, null)));
    }

    @Test
    void versionsCompareByNumberAndTextThatIsNoVersionGivesNoVersionInfo() throws IOException {
        assertTrue(versions("1.0.0", null).getWatcher().compareTo(SemanticVersion.from("1.10.0")) < 0);
        // 1.10.0 is above 1.9.9 because the parts are compared as numbers, 10 > 9; compared as
        // text "1.1" would sort before "1.9".
        assertTrue(SemanticVersion.from("1.10.0").compareTo(SemanticVersion.from("1.9.9")) > 0);
        // SemanticVersion.from throws on text that is no version, whereas a data version of that
        // form inside the properties makes createFromStream return null instead.
        assertThrows(VersionInfo.VersionException.class, () -> SemanticVersion.from("1.x"));
        assertNull(versions("1.x", null));
    }
}
