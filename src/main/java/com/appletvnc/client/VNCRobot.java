package com.appletvnc.client;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import gnu.rfb.server.RFBServer;

/**
 * Screen helper of the VNC server: shows this machine's screen to a viewer and
 * plays the viewer's keys and pointer on it, through java.awt.Robot.
 * */
public class VNCRobot implements RFBServer {

	private static final int[] BUTTONS = {InputEvent.BUTTON1_DOWN_MASK,
			InputEvent.BUTTON2_DOWN_MASK, InputEvent.BUTTON3_DOWN_MASK};

	private final Robot robot;

	private int buttonMask;

	public VNCRobot() throws AWTException {
		robot = new Robot();
	}

	public int getFrameBufferWidth() {
		return Toolkit.getDefaultToolkit().getScreenSize().width;
	}

	public int getFrameBufferHeight() {
		return Toolkit.getDefaultToolkit().getScreenSize().height;
	}

	public int[] getPixels(int x, int y, int width, int height) {
		return robot.createScreenCapture(new Rectangle(x, y, width, height))
				.getRGB(0, 0, width, height, null, 0, width);
	}

	/**
	 * Moves the mouse, presses or releases buttons 1 to 3 as the mask changes, and
	 * turns the wheel when button 4 or 5 goes down.
	 * */
	public void pointerEvent(int mask, int x, int y) {
		robot.mouseMove(x, y);
		for (int i = 0; i < BUTTONS.length; i++) {
			int bit = 1 << i;
			if ((mask & bit) != 0 && (buttonMask & bit) == 0)
				robot.mousePress(BUTTONS[i]);
			else if ((mask & bit) == 0 && (buttonMask & bit) != 0)
				robot.mouseRelease(BUTTONS[i]);
		}
		if ((mask & 8) != 0 && (buttonMask & 8) == 0)
			robot.mouseWheel(-1);
		if ((mask & 16) != 0 && (buttonMask & 16) == 0)
			robot.mouseWheel(1);
		buttonMask = mask;
	}

	public void keyEvent(boolean down, int keysym) {
		int code = keyCode(keysym);
		if (code == KeyEvent.VK_UNDEFINED)
			return;
		try {
			if (down)
				robot.keyPress(code);
			else
				robot.keyRelease(code);
		} catch (IllegalArgumentException e) {
			// no key for it on this keyboard
		}
	}

	private static int keyCode(int keysym) {
		if (keysym >= 0xffbe && keysym <= 0xffc9)
			return KeyEvent.VK_F1 + keysym - 0xffbe;
		switch (keysym) {
		case 0xff08: return KeyEvent.VK_BACK_SPACE;
		case 0xff09: return KeyEvent.VK_TAB;
		case 0xff0d: return KeyEvent.VK_ENTER;
		case 0xff1b: return KeyEvent.VK_ESCAPE;
		case 0xffff: return KeyEvent.VK_DELETE;
		case 0xff50: return KeyEvent.VK_HOME;
		case 0xff57: return KeyEvent.VK_END;
		case 0xff55: return KeyEvent.VK_PAGE_UP;
		case 0xff56: return KeyEvent.VK_PAGE_DOWN;
		case 0xff51: return KeyEvent.VK_LEFT;
		case 0xff52: return KeyEvent.VK_UP;
		case 0xff53: return KeyEvent.VK_RIGHT;
		case 0xff54: return KeyEvent.VK_DOWN;
		case 0xffe1: case 0xffe2: return KeyEvent.VK_SHIFT;
		case 0xffe3: case 0xffe4: return KeyEvent.VK_CONTROL;
		case 0xffe9: case 0xffea: return KeyEvent.VK_ALT;
		}
		if ((keysym >= 0x20 && keysym <= 0x7e) || (keysym >= 0xa0 && keysym <= 0xff))
			return KeyEvent.getExtendedKeyCodeForChar(keysym);
		return KeyEvent.VK_UNDEFINED;
	}
}
