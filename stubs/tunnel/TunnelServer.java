/*
 * Stand-in for the HTTP tunnel server that HTTPTSocket talks to, which is not
 * part of this project: it answers the /open, /send, /idle and /close requests
 * of HTTPRequest and forwards the stream to a TCP target named by an alias.
 */
package tunnel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.jalvovia.request.HTTPResponse;

/**
 * Started as {@code TunnelServer <port> <alias>=<host>:<port> ...}.
 */
public class TunnelServer implements Runnable {

	private final ServerSocket server;

	private final Map<String, InetSocketAddress> aliases;

	private final Map<String, Tunnel> tunnels = new ConcurrentHashMap<String, Tunnel>();

	private final AtomicInteger lastId = new AtomicInteger();

	public TunnelServer(int port, Map<String, InetSocketAddress> aliases) throws IOException {
		this.server = new ServerSocket(port);
		this.aliases = aliases;
	}

	public static void main(String[] args) throws IOException {
		Map<String, InetSocketAddress> aliases = new HashMap<String, InetSocketAddress>();
		for (int i = 1; i < args.length; i++) {
			String[] alias = args[i].split("[=:]");
			aliases.put(alias[0], new InetSocketAddress(alias[1], Integer.parseInt(alias[2])));
		}
		new TunnelServer(Integer.parseInt(args[0]), aliases).run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		while (true) {
			try {
				Socket client = server.accept();
				new Thread(() -> serve(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * Answers the requests of one client in order, until it goes.
	 */
	private void serve(Socket client) {
		try (client) {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] path = line.split(" ")[1].split("/", 3);
				int length = 0;
				for (String header = in.readLine(); !header.isEmpty(); header = in.readLine()) {
					if (header.toLowerCase().startsWith("content-length:"))
						length = Integer.parseInt(header.substring(15).trim());
				}
				byte[] body = new byte[length];
				in.readFully(body);
				if (length > 0)
					body = new InflaterInputStream(new ByteArrayInputStream(body)).readAllBytes();
				answer(path[1], path[2], body).write(out);
				out.flush();
			}
		} catch (Exception e) {
			// the client has gone
		}
	}

	private HTTPResponse answer(String command, String data, byte[] body) throws IOException {
		byte[] answer = null;
		Tunnel tunnel = tunnels.get(data);
		if (command.equals("open")) {
			answer = open(data);
		} else if (tunnel != null && command.equals("close")) {
			tunnels.remove(data);
			tunnel.target.close();
			answer = new byte[0];
		} else if (tunnel != null) {
			if (command.equals("send"))
				tunnel.target.getOutputStream().write(body);
			answer = tunnel.takeReceived();
		}
		HTTPResponse response = new HTTPResponse();
		response.setHeader("Content-Length", "0");
		if (answer == null) {
			response.setResponseCode(HTTPResponse.HTTP_STATUS_NOT_FOUND);
			response.setResponseReason("Not Found");
		} else {
			response.setResponseReason("OK");
			if (answer.length > 0) {
				ByteArrayOutputStream deflated = new ByteArrayOutputStream();
				try (DeflaterOutputStream deflater = new DeflaterOutputStream(deflated)) {
					deflater.write(answer);
				}
				response.appendBody(deflated.toByteArray());
			}
		}
		return response;
	}

	/**
	 * @return the new tunnel's id, or null when the alias is unknown or its target refuses
	 */
	private byte[] open(String alias) {
		InetSocketAddress target = aliases.get(alias);
		if (target == null)
			return null;
		try {
			String id = "t" + lastId.incrementAndGet();
			tunnels.put(id, new Tunnel(new Socket(target.getAddress(), target.getPort())));
			return id.getBytes();
		} catch (IOException refused) {
			return null;
		}
	}

	/**
	 * A connection to a target, and what it has sent since the last answer.
	 */
	private static class Tunnel extends Thread {

		final Socket target;

		private final ByteArrayOutputStream received = new ByteArrayOutputStream();

		Tunnel(Socket target) {
			this.target = target;
			setDaemon(true);
			start();
		}

		public void run() {
			byte[] buffer = new byte[8192];
			try {
				for (int n; (n = target.getInputStream().read(buffer)) > 0;) {
					synchronized (received) {
						received.write(buffer, 0, n);
					}
				}
			} catch (IOException e) {
				// the target is closed
			}
		}

		byte[] takeReceived() {
			synchronized (received) {
				byte[] data = received.toByteArray();
				received.reset();
				return data;
			}
		}
	}
}
