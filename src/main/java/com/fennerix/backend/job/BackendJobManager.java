/*
 * Starts each BackendJob on a pool of daemon threads named backend-job, wrapped in a FutureTask
 * whose done hook calls the optional PostRunnable. The group is only written to the debug log.
 * Threads are made as needed and reused, and because they are daemons they do not keep the JVM
 * alive.
 */
package com.fennerix.backend.job;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs jobs in the background, each followed by its PostRunnable.
 */
public class BackendJobManager {

	private static final Logger log = LoggerFactory.getLogger(BackendJobManager.class);

	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "backend-job");
		t.setDaemon(true);
		return t;
	});

	public <T> Future<T> execute(BackendJob<T> job, JobGroup group) {
		return execute(job, group, null);
	}

	/**
	 * @param postRun called once the job has ended, was cancelled or failed
	 */
	public <T> Future<T> execute(BackendJob<T> job, JobGroup group, PostRunnable<T> postRun) {
		FutureTask<T> task = new FutureTask<>(job) {
			@Override
			protected void done() {
				// done runs in every end state: normal return, exception or cancel. On a cancel it
				// runs in the thread that called cancel.
				if (postRun != null) {
					try {
						postRun.postRun(job, this);
					} catch (RuntimeException e) {
						log.error("Post run of job failed: " + job, e);
					}
				}
			}
		};
		// Set before execute so that the job can see its own cancellation from its first line.
		job.future = task;
		log.debug("Starting job (" + group + "): " + job);
		executor.execute(task);
		return task;
	}

}
