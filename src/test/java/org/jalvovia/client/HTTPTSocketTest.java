package org.jalvovia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import tunnel.TunnelServer;

public class HTTPTSocketTest {

	private static TunnelServer tunnel;

	/**
	 * Counts down when the echo service sees its connection closed.
	 */
	private static final CountDownLatch echoClosed = new CountDownLatch(1);

	@BeforeClass
	public static void startTunnelToEcho() throws IOException {
		ServerSocket echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread echoThread = new Thread(() -> {
			try (Socket connection = echo.accept()) {
				connection.getInputStream().transferTo(connection.getOutputStream());
				echoClosed.countDown();
			} catch (IOException e) {
				// not closed in order
			}
		});
		echoThread.setDaemon(true);
		echoThread.start();
		tunnel = new TunnelServer(0, Map.of("echo", (InetSocketAddress) echo.getLocalSocketAddress()));
		Thread tunnelThread = new Thread(tunnel);
		tunnelThread.setDaemon(true);
		tunnelThread.start();
	}

	private static byte[] read(InputStream input, int length) throws IOException {
		byte[] data = new byte[length];
		new DataInputStream(input).readFully(data);
		return data;
	}

	@Test(timeout = 60000)
	public void writtenBytesComeBackThroughTheTunnel() throws Exception {
		HTTPTSocket socket = new HTTPTSocket("localhost", tunnel.getPort(), "echo");
		byte[] line = "hello tunnel\n".getBytes();
		socket.getOutputStream().write(line);
		assertArrayEquals(line, read(socket.getInputStream(), line.length));
		byte[] block = new byte[50000];
		new Random(7).nextBytes(block);
		socket.getOutputStream().write(block);
		assertArrayEquals(block, read(socket.getInputStream(), block.length));
		socket.close();
		assertTrue(echoClosed.await(10, TimeUnit.SECONDS));
	}

	@Test(timeout = 60000, expected = IOException.class)
	public void unknownAliasFailsToConnect() throws IOException {
		new HTTPTSocket("localhost", tunnel.getPort(), "nowhere");
	}

	@Test(timeout = 60000)
	public void refusedOpenClosesTheConnection() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		CompletableFuture<Long> requestUntilClosed = CompletableFuture.supplyAsync(() -> {
			try (server; Socket connection = server.accept()) {
				connection.setSoTimeout(10000);
				connection.getOutputStream().write("HTTP/1.1 404 Not Found\r\n\r\n".getBytes());
				return connection.getInputStream().transferTo(OutputStream.nullOutputStream());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		HTTPTSocket socket = new HTTPTSocket();
		assertThrows(IOException.class, () -> socket.connect(server.getLocalSocketAddress(), "echo"));
		assertTrue(requestUntilClosed.get() > 0);
		socket.close();
		assertTrue(socket.isClosed());
	}
}
