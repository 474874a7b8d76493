/*
 * Stand-in for the RFBHost of the gnu.rfb.server VNC server library, which no
 * registry serves: a small RFB 3.3 server (RFC 6143) that sends Raw rectangles.
 */
package gnu.rfb.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on port 5900+display and serves each viewer on a thread of its own
 * with a new instance of the RFBServer class.
 */
public class RFBHost implements Runnable {

	private final ServerSocket serverSocket;

	private final String displayName;

	private final Class serverClass;

	private final RFBAuthenticator authenticator;

	private final List<Socket> viewers = new CopyOnWriteArrayList<Socket>();

	private final Thread acceptor;

	public RFBHost(int display, String displayName, Class serverClass, RFBAuthenticator authenticator)
			throws IOException {
		this.displayName = displayName;
		this.serverClass = serverClass;
		this.authenticator = authenticator;
		serverSocket = new ServerSocket(5900 + display);
		acceptor = new Thread(this, "RFBHost " + display);
		acceptor.start();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket viewer = serverSocket.accept();
				viewers.add(viewer);
				new Thread(() -> serve(viewer)).start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	public void close() {
		try {
			serverSocket.close();
			// the port is let go once the accepting thread has seen the close
			acceptor.join();
		} catch (IOException | InterruptedException e) {
			// already closed
		}
		for (Socket viewer : viewers) {
			try {
				viewer.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void serve(Socket viewer) {
		try (viewer) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(viewer.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(viewer.getOutputStream()));
			out.writeBytes("RFB 003.003\n");
			out.flush();
			in.readFully(new byte[12]);
			boolean passed = authenticator.authenticate(in, out);
			out.flush();
			if (!passed)
				return;
			RFBServer screen = (RFBServer) serverClass.getDeclaredConstructor().newInstance();
			new Session(screen, in, out).serve();
		} catch (Exception e) {
			// the viewer has gone, or the screen can't be had
		} finally {
			viewers.remove(viewer);
		}
	}

	/**
	 * One viewer's connection after the security step.
	 */
	private class Session {

		private final RFBServer screen;

		private final DataInputStream in;

		private final DataOutputStream out;

		private int bitsPerPixel = 32;

		private boolean bigEndian;

		private int redMax = 255, greenMax = 255, blueMax = 255;

		private int redShift = 16, greenShift = 8, blueShift = 0;

		Session(RFBServer screen, DataInputStream in, DataOutputStream out) {
			this.screen = screen;
			this.in = in;
			this.out = out;
		}

		void serve() throws IOException, InterruptedException {
			in.readUnsignedByte(); // ClientInit: shared flag
			out.writeShort(screen.getFrameBufferWidth());
			out.writeShort(screen.getFrameBufferHeight());
			out.write(new byte[] {32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
			byte[] name = displayName.getBytes("UTF-8");
			out.writeInt(name.length);
			out.write(name);
			out.flush();
			while (true) {
				int type = in.readUnsignedByte();
				if (type == 0)
					setPixelFormat();
				else if (type == 2) {
					in.skipBytes(1);
					in.skipBytes(4 * in.readUnsignedShort());
				} else if (type == 3)
					update(in.readUnsignedByte() != 0, in.readUnsignedShort(), in.readUnsignedShort(),
							in.readUnsignedShort(), in.readUnsignedShort());
				else if (type == 4) {
					boolean down = in.readUnsignedByte() != 0;
					in.skipBytes(2);
					screen.keyEvent(down, in.readInt());
				} else if (type == 5)
					screen.pointerEvent(in.readUnsignedByte(), in.readUnsignedShort(), in.readUnsignedShort());
				else if (type == 6) {
					in.skipBytes(3);
					in.skipBytes(in.readInt());
				} else
					return;
			}
		}

		private void setPixelFormat() throws IOException {
			in.skipBytes(3);
			int bits = in.readUnsignedByte();
			in.readUnsignedByte(); // depth
			boolean big = in.readUnsignedByte() != 0;
			boolean trueColour = in.readUnsignedByte() != 0;
			int red = in.readUnsignedShort(), green = in.readUnsignedShort(), blue = in.readUnsignedShort();
			int redAt = in.readUnsignedByte(), greenAt = in.readUnsignedByte(), blueAt = in.readUnsignedByte();
			in.skipBytes(3);
			if (!trueColour || (bits != 8 && bits != 16 && bits != 32))
				return;
			bitsPerPixel = bits;
			bigEndian = big;
			redMax = red;
			greenMax = green;
			blueMax = blue;
			redShift = redAt;
			greenShift = greenAt;
			blueShift = blueAt;
		}

		private void update(boolean incremental, int x, int y, int width, int height)
				throws IOException, InterruptedException {
			if (incremental)
				Thread.sleep(100);
			width = Math.max(0, Math.min(width, screen.getFrameBufferWidth() - x));
			height = Math.max(0, Math.min(height, screen.getFrameBufferHeight() - y));
			out.writeByte(0);
			out.writeByte(0);
			out.writeShort(1);
			out.writeShort(x);
			out.writeShort(y);
			out.writeShort(width);
			out.writeShort(height);
			out.writeInt(0); // Raw
			int[] pixels = width * height > 0 ? screen.getPixels(x, y, width, height) : new int[0];
			int bytes = bitsPerPixel / 8;
			for (int rgb : pixels) {
				int value = ((rgb >> 16 & 255) * redMax / 255) << redShift
						| ((rgb >> 8 & 255) * greenMax / 255) << greenShift
						| ((rgb & 255) * blueMax / 255) << blueShift;
				for (int i = 0; i < bytes; i++)
					out.writeByte(value >> 8 * (bigEndian ? bytes - 1 - i : i));
			}
			out.flush();
		}
	}
}
