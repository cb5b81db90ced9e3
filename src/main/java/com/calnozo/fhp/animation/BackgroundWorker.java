package com.calnozo.fhp.animation;

/**
 * Minimal start/stop/query lifecycle for work that runs off the calling thread.
 */
public interface BackgroundWorker {
	
	// stop the background task
	void cancel();
	// start the background task
	void start();
	// task is running
	boolean isRunning();

}
