/*
 * Stand-in for the RFBAuthenticator of the gnu.rfb.server VNC server library,
 * which no registry serves: only what VNCServer uses, after RFC 6143.
 */
package gnu.rfb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The security step of an RFB 3.3 connection.
 */
public interface RFBAuthenticator {

	/**
	 * Sends the security type and runs its exchange with the viewer.
	 *
	 * @return whether the viewer may go on
	 */
	boolean authenticate(DataInputStream in, DataOutputStream out) throws IOException;
}
