/*
 * Runs a subclass's run() on a Thread that can be started again after it ends. Before each start,
 * stop or query, the running flag is corrected from the thread's actual liveness. startThread
 * creates a new Thread only when none is alive. stopThread only clears the flag and interrupts the
 * thread, so run() must check its interrupt status or the flag to really stop.
 */
package com.pritanex;

/**
 * Utility class to make working with Threads a little easier.
 *
 */
public abstract class RestartableThread implements Runnable {

	private volatile Thread myThread = null;
	/**
	 * Set to true/false by startThread(), stopThread(), and the getter functions for myThreadRunning.
	 * If this value goes out of sync, it will be corrected at the next call to any of those functions.
	 */
	private volatile boolean myThreadRunning = false;
	private int startCount = 0;
	
	private void checkForThreadDeath() {
		if (myThread == null) {
			myThreadRunning = false;
		} else if (!myThread.isAlive()) {
			myThreadRunning = false;
		}
	}
	
	public boolean isThreadStillRunning() {
		checkForThreadDeath();
		return myThreadRunning;
	}
	
	public void stopThread() {
		checkForThreadDeath();
		if (myThreadRunning) {
			myThreadRunning = false;
			try {
				if (myThread != null)
					myThread.interrupt();
			} catch (IllegalThreadStateException e) {
				//do nothing
			}
		}
	}
	
	/**
	 * An interrupt while waiting is swallowed and the method returns early without restoring the
	 * interrupt flag.
	 */
	public void join() {
		if (myThread != null
				&& myThread.isAlive()) {
			try {
				myThread.join();
			} catch (InterruptedException e) {
			}
		}
	}
	
	public void join(long wait) {
		if (myThread != null
				&& myThread.isAlive()) {
			try {
				myThread.join(wait);
			} catch (InterruptedException e) {
			}
		}
	}
	
	public void startThread(String threadName) {
		checkForThreadDeath();
		if (!myThreadRunning) {
			myThreadRunning = true;
			// Each start gets a fresh name; for example "Reader" gives "Reader 1", then "Reader
			// 2".
			myThread = new Thread(this, threadName + " " + ++startCount); 
			myThread.start();
		}
	}
	
}
