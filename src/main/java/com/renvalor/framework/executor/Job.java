/*
 * Subclasses implement doWork; its return value becomes the JobResult result.
 */
package com.renvalor.framework.executor;

/**
 * A unit of work run by {@link FastThreadExecutor}.
 */
public abstract class Job {

	public abstract Object doWork() throws Exception;
}
