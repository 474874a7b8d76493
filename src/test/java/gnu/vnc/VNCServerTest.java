package gnu.vnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;

/**
 * Plays a VNC viewer against VNCServer; needs an X display with 24-bit colour.
 */
public class VNCServerTest {

	private final VNCServer server = new VNCServer();

	private Socket viewer;

	private DataInputStream in;

	private DataOutputStream out;

	@After
	public void closeAll() throws IOException {
		if (viewer != null)
			viewer.close();
		server.close();
	}

	/**
	 * Connects as an RFB 3.3 viewer; returns the security type that the server sends.
	 */
	private int connect(int port) throws IOException {
		if (viewer != null)
			viewer.close();
		viewer = new Socket("localhost", port);
		viewer.setSoTimeout(20000);
		in = new DataInputStream(viewer.getInputStream());
		out = new DataOutputStream(viewer.getOutputStream());
		byte[] version = new byte[12];
		in.readFully(version);
		assertEquals("RFB 003.003\n", new String(version, "US-ASCII"));
		out.write(version);
		return in.readInt();
	}

	/**
	 * Answers a VNC Authentication challenge with the given password.
	 */
	private int authenticate(String password) throws Exception {
		byte[] challenge = new byte[16];
		in.readFully(challenge);
		byte[] key = new byte[8];
		for (int i = 0; i < password.length(); i++)
			key[i] = (byte) (Integer.reverse(password.charAt(i)) >>> 24);
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		out.write(des.doFinal(challenge));
		return in.readInt();
	}

	/**
	 * Sends ClientInit and reads ServerInit; returns the desktop's name.
	 */
	private String init() throws IOException {
		out.writeByte(1);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		assertEquals(screen.width, in.readUnsignedShort());
		assertEquals(screen.height, in.readUnsignedShort());
		assertEquals(32, in.readUnsignedByte());
		in.readFully(new byte[15]);
		byte[] name = new byte[in.readInt()];
		in.readFully(name);
		return new String(name, "UTF-8");
	}

	@Test
	public void passwordGuardsTheScreen() throws Exception {
		server.start("secret", 5911, "Test screen");
		assertEquals(2, connect(5911));
		assertEquals(0, authenticate("secret"));
		assertEquals("Test screen", init());
		out.write(new byte[] {3, 0, 0, 10, 0, 20, 0, 30, 0, 40});
		assertEquals(0, in.readUnsignedByte());
		in.readUnsignedByte();
		assertEquals(1, in.readUnsignedShort());
		assertEquals(10, in.readUnsignedShort());
		assertEquals(20, in.readUnsignedShort());
		assertEquals(30, in.readUnsignedShort());
		assertEquals(40, in.readUnsignedShort());
		assertEquals(0, in.readInt());
		in.readFully(new byte[30 * 40 * 4]);

		assertEquals(2, connect(5911));
		assertEquals(1, authenticate("wrong"));
	}

	@Test
	public void viewerWithoutPasswordMovesTheMouse() throws Exception {
		server.start();
		assertEquals(1, connect(5900));
		assertEquals("Server", init());
		out.write(new byte[] {5, 0, 0, 123, 0, 45});
		Point target = new Point(123, 45);
		for (int i = 0; i < 100 && !target.equals(MouseInfo.getPointerInfo().getLocation()); i++)
			Thread.sleep(50);
		assertEquals(target, MouseInfo.getPointerInfo().getLocation());
	}

	@Test
	public void closedServerRefusesViewers() throws Exception {
		server.start(null, 5912, "Closed");
		assertEquals(1, connect(5912));
		server.close();
		assertThrows(ConnectException.class, () -> new Socket("localhost", 5912).close());
	}
}
