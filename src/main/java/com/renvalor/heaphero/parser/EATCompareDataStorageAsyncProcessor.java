/*
 * Collects a small set of heap metrics from a parsed snapshot and writes them as one JSON
 * document, hd-compare-metrics.json, as a background job started through doWork. storeCompareData
 * gathers four sections: the problem count from the leak suspect, the heap overview, the parsed
 * leak suspects and the three largest root dominators. Each helper logs its own failure and
 * returns null, so one missing section does not stop the others. Both the output folder and the
 * heap file path follow storeMan.isRemoteStorage(), which picks local or remote storage.
 */
package com.renvalor.heaphero.parser;

import com.eat.model.common.Response;
import com.eat.model.dominatortree.DominatorTreeData;
import com.eat.model.leaksuspect.LeakSuspect;
import com.eat.model.overview.HeapDetails;
import com.eat.util.entity.Order;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.eat.DataTableRequest;
import com.renvalor.heaphero.entity.eat.PotentialMemoryLeak;
import com.renvalor.heaphero.ui.HDGetReportDataServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.mat.snapshot.ISnapshot;
import org.json.JSONObject;

public class EATCompareDataStorageAsyncProcessor extends RunnableJob {
	
	private static final Logger s_logger = LogManager.getLogger(EATCompareDataStorageAsyncProcessor.class);
	
	private StoreMan storeMan;
	
	private ISnapshot snapshot;
	
	private HDMetaData metadata;
	
	private LeakSuspect ls;

	public EATCompareDataStorageAsyncProcessor() {
		
	}
	
	/**
	 * storeCompareData needs all four values. The no-arg constructor leaves storeMan null, so a
	 * job built that way ends with a logged error and writes nothing. ls may be null: the problem
	 * count then becomes 0 and no leak suspects are parsed.
	 */
	public EATCompareDataStorageAsyncProcessor(StoreMan storeMan, ISnapshot snapshot, HDMetaData metadata, LeakSuspect ls) {
		this.storeMan = storeMan;
		this.snapshot = snapshot;
		this.metadata = metadata;
		this.ls = ls;
	}
	
	/**
	 * Returns TRUE whenever storeCompareData returns, since that method logs exceptions rather
	 * than throwing them, so the result does not show whether the file was written.
	 */
	@Override
	public Object doWork() throws Exception {
		storeCompareData();
		return Boolean.TRUE;
	}
	
	public void storeCompareData() {
		try {
			JSONObject object = new JSONObject();
			
			int problems = ls != null ? ls.getTotalProblems() : 0;
			object.put("problems", problems);
			
			JSONObject overview = getOverview();
			object.put("overview", overview);
			
			// Null when ls is null or when parsing fails; the overview and dominator sections can
			// likewise be null.
			List<PotentialMemoryLeak> leakSuspect = ls != null ? getLeakSuspect(ls) : null;
			object.put("leakSuspects", leakSuspect);
			
			List<DominatorTreeData> dominatorList = getDominatorTree();
			object.put("largeObjects", dominatorList);
			
			// path for storing hd-compare-metrics.json file
			String eatPath = storeMan.isRemoteStorage() ? metadata.getS3EATFolderPath() : metadata.getLocalEATFolderPath();
			// The name is appended with no separator, so the EAT folder path from the metadata
			// must already end with one.
			StringBuilder sb = new StringBuilder(eatPath).append("hd-compare-metrics.json");
			s_logger.info("Storing eat comparison metrics to storage - " + sb.toString());
			
			// storeMan.create takes a list of lines; the whole JSON object is serialized into a
			// single element.
			List<String> data = new ArrayList<>();
			data.add(object.toString());
			
			storeMan.create(sb.toString(), data);
			
			s_logger.info("Stored eat comparison metrics to storage successfully...");
		} catch (Exception e) {
			s_logger.error("Sorry! Failed to store troubleshooting report comparsion metrics - " + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	
	/**
	 * Returns only the six summary counts and sizes. It returns null if the call fails, reports a
	 * false status or carries no result.
	 */
	private JSONObject getOverview() {
		JSONObject object = new JSONObject();
		
		try {
			// reuse the code for getting heap overview
			HDGetReportDataServlet hdGetReportData = new HDGetReportDataServlet();
			// The raw cast is unchecked: a result that is not a HeapDetails would throw a
			// ClassCastException at the assignment below, and the catch turns that into a null
			// return.
			Response<HeapDetails> overviewDetails = (Response) hdGetReportData.getOverview(snapshot, Boolean.TRUE);
			
			if (overviewDetails == null || !overviewDetails.getStatus()) {
				return null;
			}
			
			HeapDetails details = overviewDetails.getResult();
			if (details == null) {
				return null;
			}
			
			object.put("usedHeapSize", details.getUsedHeapSize());
			object.put("numberOfObjects", details.getNumberOfObjects());
			object.put("numberOfClasses", details.getNumberOfClasses());
			object.put("numberOfClassLoader", details.getNumberOfClassLoaders());
			object.put("numberOfGCRoots", details.getNumberOfGCRoots());
			object.put("identifierSize", details.getIdentifierSize());
			
			return object;
		} catch (Exception e) {
			s_logger.error("Failed to get overview metrics for comparison - " + ExceptionUtil.getBriefDetails(e));
		}
		
		return null;
	}
	
	
	/**
	 * Delegates to EATParser.getLeakSuspectForAPI and returns null for a null ls or when parsing
	 * throws.
	 */
	private List<PotentialMemoryLeak> getLeakSuspect(LeakSuspect ls) {
		
		try {
			if (ls == null) {
				return null;
			}
			
			// reuse the code for parsing leak suspects
			EATParser eatParse = new EATParser();
			List<PotentialMemoryLeak> potentialMemoryLeaks = eatParse.getLeakSuspectForAPI(ls);
			return potentialMemoryLeaks;
		} catch (Exception e) {
			s_logger.error("Failed to get leak suspect metrics for comparison - " + ExceptionUtil.getBriefDetails(e));
		}
		
		return null;
	}
	
	
	private List<DominatorTreeData> getDominatorTree() {
		JSONObject jsonObj = new JSONObject();
		
		try {
			// Requests page 1 with a page size of 3, root nodes only, ungrouped and sorted by
			// retained size descending, which yields at most the three root objects retaining the
			// most memory.
			DataTableRequest tableRequest = new DataTableRequest();
			tableRequest.setColumn("retainedSize");
			tableRequest.setOrder(Order.DESC);
			tableRequest.setPageNumber(1);
			tableRequest.setPageSize(3);
			tableRequest.setGroupBy("NONE");
			tableRequest.setParentId(0);
			tableRequest.setRootNode(Boolean.TRUE);
			
			// The heap file path follows the same local or remote rule as the output folder, so
			// storeMan and metadata must describe the same storage.
			String hdFilePath = storeMan.isRemoteStorage() ? metadata.getS3FilePath() : metadata.getLocalFilePath();
			
			HDGetReportDataServlet hdGetReportData = new HDGetReportDataServlet();
			Response<? extends DominatorTreeData> dominatorResponse = (Response) hdGetReportData.getDominatorTree(snapshot, Boolean.TRUE, hdFilePath, tableRequest);
			
			if (dominatorResponse == null || !dominatorResponse.getStatus()) {
				return null;
			}
			
			// Unchecked cast of getResults; a null result list is passed through as null.
			List<DominatorTreeData> dtList = (List<DominatorTreeData>) dominatorResponse.getResults();
			
			return dtList;
			
		} catch (Exception e) {
			s_logger.error("Failed to get large object metrics for comparison - " + ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}

}
