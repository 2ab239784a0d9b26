package com.microchip.mplab.libs.shared.state.jvm;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A full-duplex channel where either side can listen for String messages and can
 * send messages to the other.
 * <p>
 * When listening:
 * <ol>
 * <li>a thread is started, that just hangs waiting for the other side to open its
 * socket channel.
 * <li>if port 0 was given, a port number is assigned by the OS that can be readily
 * retrieved via {@link #getListenerPort()}.
 * </ol>
 */
public class MessagingSocketChannel implements Closeable {
    private static final Logger LOGGER = Logger.getLogger(MessagingSocketChannel.class.getName());
    private Socket socket;
    private final int listenerPort;
    private final Set<Consumer<String>> messageListeners = new HashSet<>();
    private final Set<Runnable> closeListeners = new HashSet<>();
    private LineIo lineIo;

    private MessagingSocketChannel(Socket socket, int listenerPort) {
        this.socket = socket;
        this.listenerPort = listenerPort;
    }

    /*
    The port that the serverSocket is listening on for communication.
    Handles the case where the port number is not given.
     */
    public int getListenerPort() {
        return listenerPort;
    }

    /**
     * Starts a listener that will accept incoming client connections until closed.
     *
     * @param listenerPort the suggested port number to start listening on. 0
     *                     means accept any available port assigned by the OS.
     * @return a closer that stops listening for the incoming request.
     */
    public static Runnable listen(int listenerPort, Consumer<Integer> listenerPortAssignment, Consumer<MessagingSocketChannel> onConnect) throws IOException {
        ServerSocket serverSocket = new ServerSocket(listenerPort);

        // If someone supplied port 0, this will provide the OS-assigned port
        int actualListenerPort = serverSocket.getLocalPort();

        // The real port is reported before the accept thread starts, so the caller can pass it to
        // the peer before it tries to connect.
        listenerPortAssignment.accept(actualListenerPort);

        Thread t = new Thread(() -> {
            try {
                LOGGER.fine(() -> "Accepting connections on port " + actualListenerPort);
                // Only one client is accepted; after that the thread just keeps the channel alive.
                Socket clientSocket = serverSocket.accept();
                try (var channel = new MessagingSocketChannel(clientSocket, actualListenerPort)) {

                    // Lines that arrive before onConnect returns wait for the listeners it adds.
                    synchronized (channel) {
                        channel.open();
                        onConnect.accept(channel);
                    }

                    // Keeps the channel open, which try-with-resources would otherwise close at
                    // once, until the closer returned below closes the server socket. Polls every
                    // 5 ms.
                    while (!serverSocket.isClosed()) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            LOGGER.log(Level.INFO, ex, () -> "Exiting socket idle");
                        }
                    }
                }
            } catch (IOException ex) {
                // accept throws once the server socket is closed, so closing it also ends a thread
                // still waiting for a client.
                LOGGER.log(Level.INFO, ex, () -> ex.getMessage());
            }
        });

        t.start();

        // Closing the server socket ends both the wait in accept and the idle loop; join waits at
        // most one second.
        return () -> {
            try {
                serverSocket.close();
                t.join(1000);
            } catch (IOException | InterruptedException ex) {
            }
        };
    }

    /**
     * Starts async listener for messages on the socket channel.
     */
    public void open() {
        try {
            this.lineIo = new LineIo(socket.getInputStream(), socket.getOutputStream());

            // When the reader thread reaches end of stream or an error, the whole channel closes
            // and its close listeners run.
            this.lineIo.onClose(() -> {
                this.close();
            });

            this.lineIo.startLineReader(line -> {
                LOGGER.log(Level.FINE, "--> {0}", line);
                synchronized (this) {
                    messageListeners.forEach(l -> l.accept(line));
                }
            });

        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, ex.getMessage());
            // If the socket streams cannot be obtained, the channel closes at once and its close
            // listeners run.
            this.close();
        }
    }

    /**
     * Registers a listener for messages received from the connected peer.
     */
    public Runnable onMessage(Consumer<String> listener) {
        this.messageListeners.add(listener);
        return () -> messageListeners.remove(listener);
    }

    public void postMessage(String msg) {
        // lineIo is null before open and after close; the message is then dropped with a warning.
        LineIo io = lineIo;
        if (io == null) {
            LOGGER.warning(() -> "Channel closed, message not sent: " + msg);
            return;
        }
        io.writeLine(msg);
    }

    /**
     * Called also when the other side closes it's connection.
     */
    public Runnable onClose(Runnable listener) {
        this.closeListeners.add(listener);
        return () -> closeListeners.remove(listener);
    }

    @Override
    public void close() {
        LOGGER.fine("Closing connection.");
        // Listeners run before the socket is closed, and again on every later close call.
        this.closeListeners.forEach(Runnable::run);

        try {
            // Each field is read once, since the reader thread and the closer may both close.
            Socket s = socket;
            if (s != null) {
                // Closing the socket ends the reader thread's blocking read, so lineIo.close below
                // joins a thread that is finishing.
                s.close();
                socket = null;
            }

            LineIo io = lineIo;
            if (io != null) {
                io.close();
                lineIo = null;
            }
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, ex.getMessage());
        }
    }
}
