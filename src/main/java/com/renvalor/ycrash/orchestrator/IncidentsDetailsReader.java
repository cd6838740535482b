/*
 * Reads the searchable details of many incident storage paths in parallel. Paths are normalised
 * and de-duplicated, and those containing the hd segment or ending in a logs folder are dropped.
 * Each remaining path gets a job that builds a Searchable with its metadata and notes. The job
 * results are gathered into one list, which DashboardRecentBuilder then filters by search words.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.framework.executor.FastThreadExecutor;
import com.renvalor.framework.executor.Job;
import com.renvalor.framework.executor.JobResult;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.search.Searchable;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncidentsDetailsReader {
	private static final Logger s_logger=LogManager.getLogger(IncidentsDetailsReader.class);
	/**
	 * Upper bound on worker threads; fewer jobs give a smaller pool.
	 */
	private static int MAX_THREAD_COUNT = 50;

	/**
	 * Returns null both for empty input and for an execution failure, so callers must handle null.
	 */
	public static List<Searchable> read(StoreMan storeMan, List<String> allStoragePath, String dataType) {
		if(allStoragePath == null || allStoragePath.size() == 0) {
			return null;
		}


		Set<String> allStoragePaths = new HashSet<>();
		// Removing the separator plus extended-data maps an extended-data path onto its incident
		// path, and the set merges the two into one entry; the set also drops the input order.
		allStoragePath.stream().forEach((path)->allStoragePaths.add(path.replace(storeMan.separator()+"extended-data", "")));

		StringBuilder hd = new StringBuilder(storeMan.getStorageHandler().separator()).append("hd");

		FastThreadExecutor executor = null;
		List<IncidentDetailReaderJob> jobs = new ArrayList<>();
		try {
			for(String storagePath : allStoragePaths){
				String[] pathParts = storagePath.split("/|\\\\");
				// Splitting on both slash and backslash finds the last path segment with either
				// separator style.
				if(!storagePath.contains(hd) && !pathParts[pathParts.length-1].equals("logs")) {
					jobs.add(new IncidentDetailReaderJob(storeMan, storagePath, dataType));
				}
			}

			int threadCount = Math.min(jobs.size(), MAX_THREAD_COUNT);
			executor = new FastThreadExecutor("incident-details-reader", threadCount, threadCount, jobs.size());
			long startTime = System.currentTimeMillis();
			List<JobResult> jobResults = executor.executeJobs(jobs);
			long endTime = System.currentTimeMillis();
			long elapsedTime = endTime - startTime;
			s_logger.info("Time taken to execute the jobs " + jobs.size() + " in: " + elapsedTime +" milliseconds");

			List<Searchable> searchables = new ArrayList<>(jobResults.size());
			for (JobResult jobResult : jobResults) {
				try {
					// A job that failed returns null, which is added as a null entry rather than
					// skipped.
					searchables.add((Searchable) jobResult.getResult());
				} catch (Exception e) {
					s_logger.error("Failed with exception : " + ExceptionUtil.getDetails(e));
				}
			}

			return searchables;
		}
		catch(Exception e){
			s_logger.error("Failed to build searchable content: "+ ExceptionUtil.getDetails(e));
			return null;
		}
		finally {
			if(executor != null){
				executor.shutdown();
			}
		}
	}

	private static final class IncidentDetailReaderJob extends Job {
		private String storagePath;
		private String dataType;
		private StoreMan storeMan;

		private IncidentDetailReaderJob(StoreMan storeMan, String storagePath, String dataType){
			this.storeMan = storeMan;
			this.storagePath = storagePath;
			this.dataType = dataType;
		}

		@Override
		public Object doWork() throws Exception {
			try {
				Searchable searchable = new Searchable(storagePath);

				// The calendar data type keeps only the path and skips reading metadata and notes;
				// a null dataType throws here, so the job returns null.
				if(!dataType.equals("calendar")) {
					MetaData metaData = storeMan.readMetaData(storagePath);
					Notes notes = storeMan.readNotes(storagePath);

					searchable.setNotes(notes);
					searchable.setMetaData(metaData);
				}

				return searchable;
			}
			catch(Exception e){
				s_logger.error("Failed to build searchable content: "+ ExceptionUtil.getDetails(e));
				return null;
			}
		}
	}
}
