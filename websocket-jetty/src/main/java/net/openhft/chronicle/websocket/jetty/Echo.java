package net.openhft.chronicle.websocket.jetty;

/**
 * Functional interface receiving a single long value to echo.
 */
@FunctionalInterface
public interface Echo {
    /**
     * Takes a primitive long, so callers can never pass null.
     */
    void echo(long firstLong);
}
