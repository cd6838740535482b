/*
 * Wraps a ThreadPoolExecutor of daemon threads named after the pool; executeJobs submits every job
 * first and then waits on the futures in list order, so results line up with the input even when
 * jobs finish out of order.
 */
package com.renvalor.framework.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named thread pool that runs jobs and collects their results in submission order.
 */
public class FastThreadExecutor {

	private static final long KEEP_ALIVE_SECONDS = 60;

	private final ThreadPoolExecutor executor;

	public FastThreadExecutor(String name, int corePoolSize, int maxPoolSize) {
		// The default queue holds Integer.MAX_VALUE jobs, so it never fills and the pool never
		// grows beyond its core threads.
		this(name, corePoolSize, maxPoolSize, Integer.MAX_VALUE);
	}

	/**
	 * @param queueSize capacity of the waiting queue; when it and the pool are full, the
	 *                  submitting thread runs the job itself.
	 */
	public FastThreadExecutor(String name, int corePoolSize, int maxPoolSize, int queueSize) {
		AtomicInteger count = new AtomicInteger();
		// Threads are numbered name-1, name-2 and so on; as daemons they do not hold the JVM open
		// at exit.
		ThreadFactory factory = r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
		// Sizes below 1 are raised and max is never below core, so sizes (0, 0) give a pool of one
		// thread.
		int core = Math.max(1, corePoolSize);
		executor = new ThreadPoolExecutor(core, Math.max(core, maxPoolSize), KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(Math.max(1, queueSize)), factory, new ThreadPoolExecutor.CallerRunsPolicy());
	}

	/** Runs all jobs and waits for them; one result per job, in the order given. */
	public List<JobResult> executeJobs(List<? extends Job> jobs) {
		List<Future<Object>> futures = new ArrayList<>();
		Thread submitter = Thread.currentThread();
		for (Job job : jobs) {
			futures.add(executor.submit(() -> {
				try {
					return job.doWork();
				} finally {
					// Under CallerRunsPolicy a job may run on the submitting thread itself, whose
					// context must survive, so only pool threads clear theirs.
					if (Thread.currentThread() != submitter) {
						FastThreadContext.clear();
					}
				}
			}));
		}
		List<JobResult> results = new ArrayList<>();
		for (int i = 0; i < jobs.size(); i++) {
			Job job = jobs.get(i);
			try {
				results.add(new JobResult(job, futures.get(i).get(), null));
			} catch (ExecutionException e) {
				// The job's own exception is unwrapped from ExecutionException, and a failed job
				// does not stop collecting the others.
				results.add(new JobResult(job, null, e.getCause()));
			} catch (InterruptedException e) {
				// Re-sets the interrupt flag so the caller can still see it, then records the
				// interruption as this job's failure.
				Thread.currentThread().interrupt();
				results.add(new JobResult(job, null, e));
			}
		}
		return results;
	}

	public void shutdown() {
		executor.shutdown();
	}
}
