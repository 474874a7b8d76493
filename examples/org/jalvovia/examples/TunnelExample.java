package org.jalvovia.examples;

import java.io.IOException;

import org.jalvovia.client.HTTPTSocket;

/**
 * Opens an HTTPTSocket to the alias through the tunnel server at host:port,
 * copies standard input into it and what comes back to standard output.
 * 
 * Usage: TunnelExample <host> <port> <alias>
 * */
public class TunnelExample {

	public static void main(String[] args) throws Exception
	{
		HTTPTSocket socket = new HTTPTSocket(args[0], Integer.parseInt(args[1]), args[2]);
		Thread output = new Thread(() -> {
			try {
				socket.getInputStream().transferTo(System.out);
			} catch (IOException e) {
				// the socket is closed
			}
		});
		output.setDaemon(true);
		output.start();
		System.in.transferTo(socket.getOutputStream());
		// Leave time for the last answers to come back.
		Thread.sleep(1000);
		socket.close();
	}
}
