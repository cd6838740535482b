/*
 * Stand-in for the heap engine class com.eat.api.HDAnalyzerImpl (not served anywhere). The engine
 * that computes these analyses is not available, so every call answers with status false and a
 * message saying so; callers then show their own "failed" text.
 */
package com.eat.api;

import com.eat.model.classloaders.ClassLoader;
import com.eat.model.common.Response;
import com.eat.model.directbytebuffer.DirectByteBuffer;
import com.eat.model.dominatortree.DominatorTreeData;
import com.eat.model.dominatortree.Grouping;
import com.eat.model.duplicateclass.ClassItem;
import com.eat.model.gcroot.GCRootData;
import com.eat.model.gcrootpath.Group;
import com.eat.model.heapproblem.HeapProblem;
import com.eat.model.histogram.HistogramData;
import com.eat.model.histogram.HistogramGroupType;
import com.eat.model.inspector.AttributeWrapper;
import com.eat.model.inspector.Overview;
import com.eat.model.inspector.StaticFieldWrapper;
import com.eat.model.leaksuspect.LeakSuspect;
import com.eat.model.oql.OQLData;
import com.eat.model.overview.HeapDetails;
import com.eat.model.systemproperties.SystemProperties;
import com.eat.model.thread.StackTraceFrame;
import com.eat.model.thread.Thread;
import com.eat.model.topconsumer.TopConsumer;
import com.eat.model.unreachableobjects.UnreachableObject;
import com.eat.util.ClassHierarchyNode;
import com.eat.util.entity.PaginationRequest;

import java.util.List;

import org.eclipse.mat.snapshot.ISnapshot;

public class HDAnalyzerImpl implements HDAnalyzer {

	static final String NOT_AVAILABLE = "The heap analysis engine is not available in this installation";

	private static <T> Response<T> notAvailable() {
		Response<T> response = new Response<>();
		response.setStatus(false);
		response.setMessage(NOT_AVAILABLE);
		return response;
	}

	@Override
	public Response<HeapDetails> getHeapDetails(ISnapshot s) {
		return notAvailable();
	}

	@Override
	public Response<TopConsumer> getTopConsumer(ISnapshot s, PaginationRequest pr, long threshold) {
		return notAvailable();
	}

	@Override
	public Response<LeakSuspect> getLeakSuspect(ISnapshot s, long threshold, double maxSize) {
		return notAvailable();
	}

	@Override
	public Response<LeakSuspect> getLeakSuspect(ISnapshot s, long threshold) {
		return notAvailable();
	}

	@Override
	public Response<HeapProblem> getProblems(ISnapshot s, long threshold) {
		return notAvailable();
	}

	@Override
	public Response<HistogramData> computeHistogramInfo(ISnapshot s, HistogramGroupType groupType, String hdPath, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<HistogramData> getHistogramChildrenInfo(ISnapshot s, int parentId, String packageName, HistogramGroupType groupType, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<GCRootData> getGCRoot(ISnapshot s, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<Object> getGCRootClasses(ISnapshot s, int rootNodeIndex, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<Object> getGCRootObjects(ISnapshot s, int rootNodeIndex, int classNodeIndex, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<Object> getOutboundOfObject(ISnapshot s, int objectId, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<DominatorTreeData> getDominatorTreeRoots(ISnapshot s, Grouping grouping, String hdPath, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<DominatorTreeData> getDominatorTreeChildren(ISnapshot s, int parentId, List<Integer> idPathInResultTree, Grouping grouping, PaginationRequest pr, double parentPercentage, boolean isRootNode) {
		return notAvailable();
	}

	@Override
	public Response<ClassItem> getDuplicateClasses(ISnapshot s, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<Object> getClassLoaderOfDuplicateClass(ISnapshot s, int classId, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<ClassLoader> getClassLoaders(ISnapshot s, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<Object> getClassLoadersChildren(ISnapshot s, int parentId, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<DirectByteBuffer> getDirectByteBuffer(ISnapshot s, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<SystemProperties> getSystemProperties(ISnapshot s) {
		return notAvailable();
	}

	@Override
	public Response<Thread> getThreads(ISnapshot s, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<String> getThreads(ISnapshot s, int minThreads) {
		return notAvailable();
	}

	@Override
	public Response<UnreachableObject> getUnreachableObjects(ISnapshot s, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<OQLData> getOQLResult(ISnapshot s, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<Overview> getInspectorOverview(ISnapshot s, int objectId) {
		return notAvailable();
	}

	@Override
	public Response<AttributeWrapper> getInspectorAttributes(ISnapshot s, int objectId, PaginationRequest pr, double maskPercentage) {
		return notAvailable();
	}

	@Override
	public Response<StaticFieldWrapper> getInspectorStatics(ISnapshot s, int objectId, PaginationRequest pr, double maskPercentage) {
		return notAvailable();
	}

	@Override
	public Response<String> getInspectorValue(ISnapshot s, int objectId, double maskPercentage) {
		return notAvailable();
	}

	@Override
	public Response<ClassHierarchyNode> getClassHierarchy(ISnapshot s, int objectId) {
		return notAvailable();
	}

	@Override
	public Response<StackTraceFrame> getThreadStackTrace(ISnapshot s, int threadId) {
		return notAvailable();
	}

	@Override
	public Response<Thread> getThreadById(ISnapshot s, int threadId) {
		return notAvailable();
	}

	@Override
	public Response<Object> getObjectInfo(ISnapshot s, int objectId) {
		return notAvailable();
	}

	@Override
	public Response<Object> getChildrenInboundOfObject(ISnapshot s, int objectId, PaginationRequest pr, String hdPath) {
		return notAvailable();
	}

	@Override
	public Response<Object> getChildrenOutboundOfObject(ISnapshot s, int objectId, PaginationRequest pr, String hdPath) {
		return notAvailable();
	}

	@Override
	public Response<Object> getPathToGCRoots(ISnapshot s, int originId, int skip, int pageSize) {
		return notAvailable();
	}

	@Override
	public Response<Object> getRootsOfMergePathToGCRootsByClassId(ISnapshot s, int classId, Group group, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<Object> getChildrenOfMergePathToGCRootsByClassId(ISnapshot s, int classId, List<Integer> idPathInResultTree, Group group, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<Object> getInboundClassOfClassReference(ISnapshot s, int objectId) {
		return notAvailable();
	}

	@Override
	public Response<Object> getOutboundClassOfClassReference(ISnapshot s, int objectId) {
		return notAvailable();
	}

	@Override
	public Response<Object> getChildrenInboundClassOfClassReference(ISnapshot s, List<Integer> idPathInResultTree, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<Object> getChildrenOutboundClassOfClassReference(ISnapshot s, List<Integer> idPathInResultTree, PaginationRequest pr) {
		return notAvailable();
	}
}
