/*
 * Runs a Runnable on AsyncTask's background executor behind the BackgroundWorker calls.
 * doInBackground records its executing thread under the object lock so cancel can interrupt it,
 * and clears the field when the Runnable returns, after which cancel does nothing.
 */
package com.calnozo.fhp.animation;

import android.annotation.TargetApi;
import android.os.AsyncTask;

@TargetApi(3)
public final class BackgroundTask extends AsyncTask implements BackgroundWorker {


	private Thread thread;
	private Runnable task;
	
	public BackgroundTask(Runnable task) {
		this.task = task;
	}

	@Override
	public final synchronized void cancel() {
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
	}

	@Override
	public final void start() {
		execute();
	}
	
	@Override
	public final boolean isRunning() {
		synchronized (this) {
			return (getStatus() == Status.RUNNING);
		}
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		synchronized (this) { thread = Thread.currentThread(); }
		task.run();
		synchronized (this) { thread = null; }
		return null;
	}

}
