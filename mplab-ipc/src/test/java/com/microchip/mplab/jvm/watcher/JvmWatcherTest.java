/*
 * Runs the watcher as a separate JVM against a fresh store folder per test and reads its merged
 * output line by line. Argument parsing is tested in-process through isOption and
 * JvmWatcherConfig. The other tests check four things: a bad socket port exits with 1, and an
 * interactive start records the watcher as leader while "quit" deletes the emptied stores. The
 * dump option prints clients registered beforehand, and socket mode greets and pings a peer, then
 * ends when that peer closes.
 */
package com.microchip.mplab.jvm.watcher;

import com.microchip.mplab.ipc.TestSupport;
import com.microchip.mplab.ipc.dto.JvmInstance;
import com.microchip.mplab.ipc.spi.SharedMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JvmWatcherTest {

    private static Path freshDir(TestInfo test) throws IOException {
        // The folder is named after the test method, so each test has its own stores and a rerun
        // starts from an emptied folder.
        return TestSupport.freshDir(Path.of("target", "jvm-watcher-test", test.getTestMethod().get().getName()));
    }

    private static Process startWatcher(Path dir, String... args) throws IOException {
        return TestSupport.startJvm(dir, JvmWatcher.class.getName(), args);
    }

    /**
     * Reads the watcher's output up to and including the first line that contains the text.
     */
    private static List<String> readUntil(BufferedReader out, String text) throws IOException {
        // The collected lines go into the assertion message when the text never appears, which
        // happens only when the output ends first.
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = out.readLine()) != null) {
            lines.add(line);
            if (line.contains(text)) {
                return lines;
            }
        }
        throw new AssertionError("'" + text + "' not in " + lines);
    }

    private static BufferedReader output(Process process) {
        return new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    @Test
    void optionsTakeOneDashLettersOrTwoDashWords() {
        // One-dash arguments are letter groups, so "-di" matches both "d" and "i"; two-dash
        // arguments must equal the whole word; text without a dash and null match nothing.
        assertTrue(JvmWatcher.isOption("-d", "d", "dump"));
        assertTrue(JvmWatcher.isOption("--dump", "d", "dump"));
        assertTrue(JvmWatcher.isOption("-di", "d", "dump"));
        assertTrue(JvmWatcher.isOption("-di", "i", "interactive"));
        assertFalse(JvmWatcher.isOption("--socket", "i", "interactive"));
        assertFalse(JvmWatcher.isOption("d", "d", "dump"));
        assertFalse(JvmWatcher.isOption(null, "d", "dump"));

        JvmWatcher.JvmWatcherConfig config = new JvmWatcher.JvmWatcherConfig();
        // Options combine in any order, and "--socket" takes the following argument as its port.
        config.processArgs(new String[]{"--socket", "4000", "-i", "--dump"});
        assertEquals(4000, config.getSocketPort());
        assertTrue(config.isInteractive());
        assertTrue(config.shouldDumpStoreFiles());
        // A port option with no value, and one with a non-numeric value, fail during parsing
        // itself.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> config.processArgs(new String[]{"--socket"}));
        assertThrows(NumberFormatException.class, () -> config.processArgs(new String[]{"-s", "abc"}));
    }

    @Test
    void socketWithoutAValidPortExitsWithOne(TestInfo test) throws Exception {
        Path dir = freshDir(test);
        // Both invalid forms must print a first line mentioning the port number and end with exit
        // code 1.
        for (String[] args : new String[][]{{"--socket"}, {"--socket", "abc"}}) {
            Process watcher = startWatcher(dir, args);
            List<String> lines = readUntil(output(watcher), "Could not start");
            assertTrue(watcher.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, watcher.exitValue());
            assertTrue(lines.get(0).contains("port number"), lines.get(0));
        }
    }

    @Test
    void interactiveStartRecordsTheLeaderAndQuitDeletesEmptyStores(TestInfo test) throws Exception {
        Path dir = freshDir(test);
        Process watcher = startWatcher(dir, "-i");
        BufferedReader out = output(watcher);
        // The watcher reports inserting its own PID as the leader record; all four store files
        // must exist by then.
        readUntil(out, "Inserting new watcher PID " + watcher.pid() + "@");
        for (String store : new String[]{"live-jvms.dat", "jvm-watcher.dat", "jvm-pulse.dat", "jvm-watcher.log"}) {
            assertTrue(Files.exists(dir.resolve(store)), store);
        }

        // Closing the writer after "quit" also closes the watcher's standard input.
        try (PrintWriter in = new PrintWriter(watcher.getOutputStream(), true)) {
            in.println("quit");
        }
        assertTrue(watcher.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, watcher.exitValue());
        // live-jvms.dat and jvm-pulse.dat hold no entries here and are gone after quitting, while
        // jvm-watcher.dat stays because it holds the leader record.
        assertFalse(Files.exists(dir.resolve("live-jvms.dat")));
        assertFalse(Files.exists(dir.resolve("jvm-pulse.dat")));
        assertTrue(Files.exists(dir.resolve("jvm-watcher.dat")), "holds the leader record");
    }

    @Test
    void dumpPrintsTheRegisteredClients(TestInfo test) throws Exception {
        Path dir = freshDir(test);
        // The test JVM registers itself as a client, so the entry belongs to a live process when
        // the watcher dumps it.
        int pid = (int) ProcessHandle.current().pid();
        try (SharedMap<Integer, JvmInstance> instances = TestSupport.openInstances(dir)) {
            instances.update(pid, ctx -> {
                JvmInstance instance = instances.newValueInstance();
                instance.setPid(pid);
                instance.setDisplayName("dump-test-client");
                // A fixed timestamp keeps the expected "added:" prefix the same on every run.
                instance.setTimestamp(0L);
                ctx.insertValue(instance);
            });
        }

        // -d dumps the stores, and -i keeps the watcher interactive so it can be told to quit once
        // the dump has been read.
        Process watcher = startWatcher(dir, "-d", "-i");
        // Reading stops at the pulses header, which follows the instances dump in the output.
        List<String> dump = readUntil(output(watcher), "Dump pulses data:");
        try (PrintWriter in = new PrintWriter(watcher.getOutputStream(), true)) {
            in.println("q");
        }
        assertTrue(watcher.waitFor(30, TimeUnit.SECONDS));

        assertTrue(dump.contains("Dump instances data:"), dump::toString);
        assertTrue(dump.stream().anyMatch(line -> line.startsWith(pid + ": dump-test-client added: 19")), dump::toString);
    }

    @Test
    void socketModePingsThePeerAndEndsWhenItCloses(TestInfo test) throws Exception {
        Path dir = freshDir(test);
        // Port 0 picks a free port on the loopback address, and the watcher connects to it as a
        // client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Process watcher = startWatcher(dir, "--socket", Integer.toString(server.getLocalPort()));
            try (Socket peer = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(peer.getOutputStream(), true)) {
                // The watcher greets first and then sends "ping" lines; three "pong" replies are
                // given before the peer closes.
                assertEquals("jvm-watcher: ready", in.readLine());
                for (int i = 0; i < 3; i++) {
                    assertEquals("ping", in.readLine());
                    out.println("pong");
                }
            }
            // After the peer closes, the watcher must exit by itself, and its emptied client and
            // pulse stores must be deleted.
            assertTrue(watcher.waitFor(30, TimeUnit.SECONDS), "ends by itself");
        }
        assertFalse(Files.exists(dir.resolve("live-jvms.dat")));
        assertFalse(Files.exists(dir.resolve("jvm-pulse.dat")));
    }
}
