/*
 * Opens one TCP connection per request to a fixed host and port. It hands the socket, an
 * auto-flushing writer and a line reader to a callback supplied by the caller, and closes all
 * three when that callback returns.
 */
package com.microchip.mplab.jvm.watcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Makes request(s) to the socket server in order to pull information
 * from the {@link JvmWatcher}.
 */
public class SocketClient {
	
	private final String serverHostname;
	private final int socketPort;
	
	public SocketClient(String serverHostname, int socketPort) {
		this.serverHostname = serverHostname;
		this.socketPort = socketPort;
	}
	
	/**
	 * The callback's result is ignored. An IOException from connecting, opening the streams or
	 * setting keep-alive is printed and not rethrown, so the caller sees no failure.
	 */
	public void performRequest(SocketRequest<Socket, PrintWriter, BufferedReader, Void> requestHandler) {
		try (	Socket socket = new Socket(this.serverHostname, this.socketPort);
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(socket.getInputStream()));
			)	{
			socket.setKeepAlive(true);
			requestHandler.apply(socket, out, reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the socket, writer and reader, and has a result type R; performRequest uses it with R
	 * as Void.
	 */
	@FunctionalInterface
	public interface SocketRequest<T, U, V, R> {
		abstract R apply(T socket, U writer, V reader);
	}

	@Override
	public String toString() {
		return " " + socketPort + "@" + serverHostname;
	}
}
