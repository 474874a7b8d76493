/*
 * Shares the screen over RFB through an RFBHost that uses VNCRobot as its screen helper, with
 * password authentication when a password is given and none otherwise. close has effect only after
 * start has built the host.
 */
package gnu.vnc;

import com.appletvnc.client.VNCRobot;

import gnu.rfb.server.DefaultRFBAuthenticator;
import gnu.rfb.server.NoAuthenticator;
import gnu.rfb.server.RFBAuthenticator;
import gnu.rfb.server.RFBHost;

public class VNCServer {
	
	RFBHost host;
	
	public void start() {
		start(null, 5900, "Server");	

	}
	
	public void start(String password, int port, String displayName) {
		RFBAuthenticator auth = null;
		if(password!=null) {
			auth = new DefaultRFBAuthenticator(password);
		} else {
			auth = new NoAuthenticator();
		}
		Class screenHelper = VNCRobot.class;
		try {
			// The port goes in as an offset from 5900, so 5900 becomes 0 and 5901 becomes 1.
			host = new RFBHost(port-5900, displayName, screenHelper, auth);
		} catch (Exception exc) {
			throw new IllegalStateException("VNC server not started", exc);
		}
	}
	
	/**
	 * Shares this machine's screen: with no arguments on port 5900 without a
	 * password, else with the arguments password, port and name.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			new VNCServer().start();
		} else {
			// Needs all three arguments; a non-numeric port throws NumberFormatException.
			new VNCServer().start(args[0], Integer.parseInt(args[1]), args[2]);
		}
	}
	
	public void close() {
		if(host!=null) {
			host.close();
		}
	}
	
	
	
	
}
