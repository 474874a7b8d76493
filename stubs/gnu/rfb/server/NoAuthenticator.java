/*
 * Stand-in for the NoAuthenticator of the gnu.rfb.server VNC server library,
 * which no registry serves: security type None (1) of RFC 6143.
 */
package gnu.rfb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NoAuthenticator implements RFBAuthenticator {

	public boolean authenticate(DataInputStream in, DataOutputStream out) throws IOException {
		out.writeInt(1);
		return true;
	}
}
