/*
 * Checks that killProcess returns true for a running process, which then exits, and false for a
 * PID whose process has already ended.
 */
package com.microchip.mplab.libs.shared.state.jvm;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProcessTerminatorTest {

    @Test
    void killProcessEndsARunningProcessAndFailsForOneThatIsGone() throws Exception {
        Process sleeper = new ProcessBuilder("sleep", "60").start();

        ProcessTerminator terminator = new ProcessTerminator();
        assertTrue(terminator.killProcess((int) sleeper.pid()));
        assertTrue(sleeper.waitFor(10, TimeUnit.SECONDS));
        // waitFor has seen the child end, so this second call targets a PID with no process.
        assertFalse(terminator.killProcess((int) sleeper.pid()));
    }
}
