/*
 * Checks that VersionInfo reports the plain version string and an implementation version that
 * embeds it between a prefix and a suffix.
 */
package com.viaversion.viabackwards.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionInfoTest {
    @Test
    void implementationVersionNamesTheVersion() {
        assertEquals("5.9.1-SNAPSHOT", VersionInfo.getVersion());
        assertEquals("git-ViaBackwards-5.9.1-SNAPSHOT:c4ac1b05", VersionInfo.getImplementationVersion());
    }
}
