/*
 * Runs on its own thread to read a process stream line by line in the platform default charset,
 * passing each line to the consumer until the stream ends.
 */
package com.microchip.mplab.libs.shared.state.jvm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drains a process stream, handing each line to the consumer until the stream ends.
 */
class StreamReader implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(StreamReader.class.getName());
    private final InputStream stream;
    private final Consumer<String> lineConsumer;

    StreamReader(InputStream stream, Consumer<String> lineConsumer) {
        this.stream = stream;
        this.lineConsumer = lineConsumer;
    }

    @Override
    public void run() {
        // Closing the reader at the end also closes the process stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            // readLine returns null only at end of stream, so the loop ends when the process
            // closes its side.
            while ((line = reader.readLine()) != null) {
                lineConsumer.accept(line);
            }
        } catch (IOException ex) {
            // A read error is logged at INFO and ends reading without reaching the caller.
            LOGGER.log(Level.INFO, ex, () -> ex.getMessage());
        }
    }
}
