/*
 * Drives MessagingSocketChannel from the peer side with a plain socket. Listening on port 0
 * reports the chosen port and hands each accepted connection to a callback that adds message and
 * close listeners. Lines must travel both ways, and the peer closing must run the close listeners.
 * Posting after close must not throw, and a line sent before a listener is added must still reach
 * it.
 */
package com.microchip.mplab.libs.shared.state.jvm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessagingSocketChannelTest {

    @Test
    void linesGoBothWaysAndThePeerClosingRunsTheCloseListeners() throws Exception {
        AtomicInteger port = new AtomicInteger();
        CountDownLatch closed = new CountDownLatch(1);
        AtomicReference<MessagingSocketChannel> connected = new AtomicReference<>();
        // The port is read right after listen returns, so the test expects the callback to have
        // set it by then.
        Runnable stopListening = MessagingSocketChannel.listen(0, port::set, channel -> {
            connected.set(channel);
            channel.onMessage(message -> channel.postMessage("pong " + message));
            channel.onClose(closed::countDown);
            channel.postMessage("hello");
        });
        try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), port.get());
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
                PrintWriter out = new PrintWriter(peer.getOutputStream(), true)) {
            // The 10 s read timeout keeps a missing reply from blocking the test.
            peer.setSoTimeout(10_000);
            assertEquals("hello", in.readLine());
            out.println("ping");
            assertEquals("pong ping", in.readLine());
        }
        // Closing the peer socket at the end of the try block must count the latch down through
        // onClose.
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        connected.get().close();
        assertDoesNotThrow(() -> connected.get().postMessage("after the peer left"));
        stopListening.run();
    }

    @Test
    void aLineSentRightAfterConnectingReachesTheListenerThatOnConnectAdds() throws Exception {
        AtomicInteger port = new AtomicInteger();
        CountDownLatch received = new CountDownLatch(1);
        Runnable stopListening = MessagingSocketChannel.listen(0, port::set, channel -> {
            try {
                // The 300 ms delay lets the peer's line arrive before the listener exists; the
                // test expects it to be delivered anyway.
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            channel.onMessage(message -> received.countDown());
        });
        try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), port.get());
                PrintWriter out = new PrintWriter(peer.getOutputStream(), true)) {
            out.println("jvm-watcher: ready");
            assertTrue(received.await(5, TimeUnit.SECONDS));
        }
        stopListening.run();
    }
}
