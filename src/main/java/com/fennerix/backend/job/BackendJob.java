/*
 * Base for work that BackendJobManager runs in the background. A subclass implements call and
 * reports with setProgress and setInfo. setInfo writes the name and the last stored progress to
 * the debug log. The manager stores the task's future in the job before starting it, so
 * isCancelled stays false until then.
 */
package com.fennerix.backend.job;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * A named piece of work that {@link BackendJobManager} runs in the background. Its progress and
 * info go to the debug log.
 */
public abstract class BackendJob<T> implements Callable<T> {

	private static final Logger log = LoggerFactory.getLogger(BackendJob.class);

	private final String name;
	private volatile int progress = 0;
	/**
	 * Package-private so that BackendJobManager can set it before the task starts. Volatile so
	 * that other threads see it.
	 */
	volatile Future<T> future;

	public BackendJob(String name) {
		this.name = name;
	}

	@Override
	public abstract T call() throws Exception;

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setInfo(String info) {
		// Example: for a job named Download at progress 40, the info "unpacking" logs "Download
		// (40%): unpacking".
		log.debug(name + " (" + progress + "%): " + info);
	}

	public void setProgressAndInfo(int progress, String info) {
		setProgress(progress);
		setInfo(info);
	}

	/**
	 * Jobs here are shown to no user, so each runs in the background already.
	 */
	public void setBackground(boolean background) {
	}

	/**
	 * @return true once the job's future was cancelled
	 */
	public boolean isCancelled() {
		// Read once into a local so that the null check and isCancelled see the same future.
		Future<T> f = future;
		return f != null && f.isCancelled();
	}

	@Override
	public String toString() {
		return name;
	}

}
