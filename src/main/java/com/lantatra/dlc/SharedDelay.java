/*
 * Backoff counter: the first getNextDelay() returns 500, and each later call multiplies by 4 (500,
 * 2000, 8000 and so on) until the value is capped at 3,600,000. resetDelay() restarts the sequence
 * from 500.
 */
package com.lantatra.dlc;

public class SharedDelay {
	private final int PROCESS_CHECK_START = 500;
	private final int PROCESS_CHECK_MAX = 3600000; //1 hour
	private final int DELAY_MULTIPLIER = 4;
	/**
	 * 1 marks the start state and is never returned, because the first call turns it into 500.
	 */
	private int processCheckDelay = 1;
	
	public int getNextDelay() {
		this.processCheckDelay *= ((this.processCheckDelay == 1) ? PROCESS_CHECK_START : DELAY_MULTIPLIER);
		if(this.processCheckDelay < 0 || this.processCheckDelay > PROCESS_CHECK_MAX) {
			this.processCheckDelay = PROCESS_CHECK_MAX;
		}
		return this.processCheckDelay;
	}
	
	public void resetDelay() {
		processCheckDelay = 1;
	}
}
