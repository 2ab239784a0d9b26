package com.microchip.mplab.libs.shared.state.jvm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
* Manages a thread which converts a (reader) stream of bytes into
* lines, and which can send a String of bytes intended to represent a line/command to be
* interpreted by the other side of the stream.
*/
class LineIo implements AutoCloseable {
    private static final Logger LOGGER = Logger.getLogger(LineIo.class.getName());
    private final Set<Runnable> closeEventListeners = new HashSet<>();
    private final BufferedReader reader;
    private final BufferedWriter writer;
    private Thread readerThread;

    public LineIo(InputStream inputStream, OutputStream outputStream) {
        this.reader = new BufferedReader(new InputStreamReader(inputStream));
        this.writer = new BufferedWriter(new OutputStreamWriter(outputStream));
    }

    /**
     * Writes the given line followed by a line separator and flushes it.
     */
    void writeLine(String line) {
        try {
            writer.write(line);
            writer.newLine();
            writer.flush();
        } catch (IOException ex) {
            // Write failures are logged and swallowed, so the caller never learns that a line was
            // not sent.
            logException(ex, "writeLine");
        }
    }

    /**
     * Reads on a new thread until end of stream or an I/O error; close listeners run once either
     * way, after the last handled line.
     */
    void startLineReader(Consumer<String> lineHandler) {
        Runnable readTask = () -> {
            try {
                String line;
                // readLine returns null when the peer closes its end, which ends the loop
                // normally.
                while ((line = reader.readLine()) != null) {
                    lineHandler.accept(line);
                }
            } catch (IOException ex) {
                LOGGER.info("Closed.");
                return;
            } finally {
                // Runs on both normal end of stream and the IOException path, despite the return
                // in the catch.
                emitClose();
            }
        };

        readerThread = new Thread(readTask);
        readerThread.start();
    }

    @Override
    public void close() {
        try {
            if (readerThread != null && readerThread.isAlive() && readerThread != Thread.currentThread()) {
                // Waits at most one second for the reader thread; the field is cleared even if the
                // thread is still running. The reader thread closing from its own close listeners
                // does not wait for itself.
                readerThread.join(1000);
                readerThread = null;
            }
        } catch (InterruptedException ex) {
            logException(ex, "close");
        }
    }

    /**
     * Called also when the other end closes it's connection.
     */
    public Runnable onClose(Runnable listener) {
        this.closeEventListeners.add(listener);
        // The returned runnable unregisters this listener; registering the same listener twice
        // keeps one entry.
        return () -> closeEventListeners.remove(listener);
    }

    private void emitClose() {
        this.closeEventListeners.forEach(handler -> handler.run());
    }

    /**
     * For exceptions that should break some sort of pipeline, but not necessarily
     * bring down an application.
     */
    private static void logException(Exception ex, String context) {
        LOGGER.log(Level.WARNING, context, ex);
    }
}
