/*
 * Runs five jobs on a FastThreadExecutor and checks each JobResult by position, including one job
 * that throws.
 */
package com.renvalor.framework.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs run on the pool; results come back in submission order, failures as the job's exception.
 */
class FastThreadExecutorTest {

	/**
	 * Job i sleeps 10 × (5 − i) ms, so later jobs finish first (job 0 sleeps 50 ms, job 4 sleeps
	 * 10 ms), and a result list in submission order proves ordering is kept; job 3 throws, and the
	 * others return i × i.
	 */
	private static Job job(int i) {
		return new Job() {
			@Override
			public Object doWork() throws Exception {
				if (i == 3) {
					throw new IllegalStateException("job 3 failed");
				}
				Thread.sleep(10L * (5 - i));
				return i * i;
			}
		};
	}

	@Test
	void runsJobsAndKeepsOrder() {
		List<Job> jobs = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			jobs.add(job(i));
		}
		// shutdown in finally releases the pool's threads even when an assertion fails.
		FastThreadExecutor executor = new FastThreadExecutor("test", 2, 4, jobs.size());
		try {
			List<JobResult> results = executor.executeJobs(jobs);
			assertEquals(5, results.size());
			// 16 is 4 × 4, from the last job even though it finished first.
			assertEquals(16, results.get(4).getResult());
			assertEquals(0, results.get(0).getResult());
			// The failed job's slot has a null result and holds the exception the job threw.
			assertNull(results.get(3).getResult());
			assertTrue(results.get(3).getException() instanceof IllegalStateException);
		} finally {
			executor.shutdown();
		}
	}
}
