/*
 * Stand-in for the DefaultRFBAuthenticator of the gnu.rfb.server VNC server
 * library, which no registry serves: VNC Authentication (2) of RFC 6143.
 */
package gnu.rfb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DefaultRFBAuthenticator implements RFBAuthenticator {

	private final String password;

	public DefaultRFBAuthenticator(String password) {
		this.password = password;
	}

	/**
	 * Sends a random challenge and checks that the viewer answers it DES-encrypted
	 * with the password, as VNC does: its first 8 bytes, zero-padded, each byte's
	 * bit order reversed.
	 */
	public boolean authenticate(DataInputStream in, DataOutputStream out) throws IOException {
		byte[] challenge = new byte[16];
		new SecureRandom().nextBytes(challenge);
		out.writeInt(2);
		out.write(challenge);
		out.flush();
		byte[] answer = new byte[16];
		in.readFully(answer);
		byte[] key = Arrays.copyOf(password.getBytes("ISO-8859-1"), 8);
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) (Integer.reverse(key[i]) >>> 24);
		boolean passed;
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			passed = Arrays.equals(des.doFinal(challenge), answer);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		out.writeInt(passed ? 0 : 1);
		return passed;
	}
}
