/*
 * Measures elapsed wall-clock milliseconds from a start point that can be backdated, reset or
 * moved, with every method synchronized on the timer.
 */
package com.pritanex;

public class TickTimer {

	private long start = System.currentTimeMillis();
	
	public TickTimer(long startOffs) {
		// Backdating the start makes get() begin at startOffs instead of zero.
		start -= startOffs;
	}

	public TickTimer() {
	}

	public synchronized long get() {
		return System.currentTimeMillis() - start;
	}

	public synchronized void reset() {
		start = System.currentTimeMillis();
	}

	public synchronized void set(long offset) {
		start = System.currentTimeMillis() - offset;
	}

}
