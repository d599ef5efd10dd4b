/*
 * Labels for background jobs, which the manager only logs.
 */
package com.fennerix.backend.job;

/**
 * Groups of background jobs.
 */
public enum JobGroup {

	OTHER;

}
