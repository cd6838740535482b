/*
 * Immutable triple whose exception is null on success; a job that returns null also leaves result
 * null, so check exception to tell success from failure.
 */
package com.renvalor.framework.executor;

/**
 * What a job returned, or the exception it failed with.
 */
public class JobResult {

	private final Job job;
	private final Object result;
	private final Throwable exception;

	public JobResult(Job job, Object result, Throwable exception) {
		this.job = job;
		this.result = result;
		this.exception = exception;
	}

	public Job getJob() {
		return job;
	}

	public Object getResult() {
		return result;
	}

	public Throwable getException() {
		return exception;
	}
}
