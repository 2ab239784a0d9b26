/*
 * Parses a strict major.minor.patch text into three ints and orders versions by major, then minor,
 * then patch, so the ordering is numeric rather than textual.
 */
package com.microchip.mplab.libs.shared.state.jvm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version of the form major.minor.patch, compared number by number.
 */
public final class SemanticVersion implements Comparable<SemanticVersion> {

    /**
     * Up to nine digits per part keeps every value at or below 999,999,999, under
     * Integer.MAX_VALUE, so parseInt cannot overflow.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d{1,9})\\.(\\d{1,9})\\.(\\d{1,9})");
    private final int major;
    private final int minor;
    private final int patch;

    private SemanticVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Surrounding blanks are ignored. Example: "1.10.2" is newer than "1.9.7".
     */
    public static SemanticVersion from(String version) throws VersionInfo.VersionException {
        Matcher matcher = VERSION.matcher(version.trim());
        // matches() needs the whole trimmed text, so "1.2" or "1.2.3-beta" are refused.
        if (!matcher.matches()) {
            throw new VersionInfo.VersionException("Not a major.minor.patch version: " + version);
        }
        return new SemanticVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
    }

    @Override
    public int compareTo(SemanticVersion other) {
        // Each later part is compared only while the earlier ones are equal; for 2.0.0 against
        // 1.9.9 the major alone decides.
        int result = Integer.compare(major, other.major);
        if (result == 0) {
            result = Integer.compare(minor, other.minor);
        }
        if (result == 0) {
            result = Integer.compare(patch, other.patch);
        }
        return result;
    }

    @Override
    public String toString() {
        // Leading zeros are not kept: "01.2.03" prints as "1.2.3".
        return major + "." + minor + "." + patch;
    }
}
