package org.jalvovia.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread that calls its TimeoutHandlers every 'millis' milliseconds once
 * started, or only once if it does not repeat, until killTimer() is called.
 * */
public class Timer extends Thread {

	private final int millis;

	private final boolean repeat;

	private final List<TimeoutHandler> handlers = new CopyOnWriteArrayList<TimeoutHandler>();

	private volatile boolean alive = true;

	public Timer(int millis, boolean repeat)
	{
		this.millis = millis;
		this.repeat = repeat;
	}

	public void addTimeoutHandler(TimeoutHandler handler)
	{
		handlers.add(handler);
	}

	public void killTimer()
	{
		alive = false;
		interrupt();
	}

	public void run()
	{
		do {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				return;
			}
			for (TimeoutHandler handler : handlers) {
				if (alive)
					handler.timeout(this);
			}
		} while (alive && repeat);
	}
}
