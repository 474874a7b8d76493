package org.jalvovia.utils;

/**
 * Receives the timeouts of a Timer.
 * 
 * @see org.jalvovia.utils.Timer
 * */
public interface TimeoutHandler {

	/**
	 * Called each time the timer expires.
	 * 
	 * @param timer The timer that expired.
	 * */
	void timeout(Timer timer);
}
