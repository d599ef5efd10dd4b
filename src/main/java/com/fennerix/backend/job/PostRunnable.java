/*
 * Callback that BackendJobManager calls once a job's future has completed.
 */
package com.fennerix.backend.job;

import java.util.concurrent.Future;

/**
 * Follows a job once it has ended.
 */
public interface PostRunnable<T> {

	void postRun(BackendJob<T> job, Future<T> future);

}
