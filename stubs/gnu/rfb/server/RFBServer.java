/*
 * Stand-in for the RFBServer interface of the gnu.rfb.server VNC server library,
 * which no registry serves: just what RFBHost calls on a screen.
 */
package gnu.rfb.server;

/**
 * The screen that RFBHost shares with a viewer. RFBHost makes one instance
 * for each viewer through its public no-argument constructor.
 */
public interface RFBServer {

	int getFrameBufferWidth();

	int getFrameBufferHeight();

	/**
	 * @return the rectangle's pixels as 0xRRGGBB, row by row
	 */
	int[] getPixels(int x, int y, int width, int height);

	/**
	 * @param key an X keysym
	 */
	void keyEvent(boolean down, int key);

	void pointerEvent(int buttonMask, int x, int y);
}
