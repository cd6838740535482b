/*
 * Stand-in for the heap engine interface com.eat.api.HDAnalyzer (not served anywhere): the
 * analyses the troubleshooting report asks of an opened heap dump, as its callers call them.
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

public interface HDAnalyzer {

	Response<HeapDetails> getHeapDetails(ISnapshot s);

	Response<TopConsumer> getTopConsumer(ISnapshot s, PaginationRequest pr, long threshold);

	Response<LeakSuspect> getLeakSuspect(ISnapshot s, long threshold, double maxSize);

	Response<LeakSuspect> getLeakSuspect(ISnapshot s, long threshold);

	Response<HeapProblem> getProblems(ISnapshot s, long threshold);

	Response<HistogramData> computeHistogramInfo(ISnapshot s, HistogramGroupType groupType, String hdPath, PaginationRequest pr);

	Response<HistogramData> getHistogramChildrenInfo(ISnapshot s, int parentId, String packageName, HistogramGroupType groupType, PaginationRequest pr);

	Response<GCRootData> getGCRoot(ISnapshot s, PaginationRequest pr);

	Response<?> getGCRootClasses(ISnapshot s, int rootNodeIndex, PaginationRequest pr);

	Response<?> getGCRootObjects(ISnapshot s, int rootNodeIndex, int classNodeIndex, PaginationRequest pr);

	Response<?> getOutboundOfObject(ISnapshot s, int objectId, PaginationRequest pr);

	Response<? extends DominatorTreeData> getDominatorTreeRoots(ISnapshot s, Grouping grouping, String hdPath, PaginationRequest pr);

	Response<? extends DominatorTreeData> getDominatorTreeChildren(ISnapshot s, int parentId, List<Integer> idPathInResultTree, Grouping grouping, PaginationRequest pr, double parentPercentage, boolean isRootNode);

	Response<ClassItem> getDuplicateClasses(ISnapshot s, PaginationRequest pr);

	Response<?> getClassLoaderOfDuplicateClass(ISnapshot s, int classId, PaginationRequest pr);

	Response<ClassLoader> getClassLoaders(ISnapshot s, PaginationRequest pr);

	Response<?> getClassLoadersChildren(ISnapshot s, int parentId, PaginationRequest pr);

	Response<DirectByteBuffer> getDirectByteBuffer(ISnapshot s, PaginationRequest pr);

	Response<SystemProperties> getSystemProperties(ISnapshot s);

	Response<Thread> getThreads(ISnapshot s, PaginationRequest pr);

	Response<String> getThreads(ISnapshot s, int minThreads);

	Response<UnreachableObject> getUnreachableObjects(ISnapshot s, PaginationRequest pr);

	Response<OQLData> getOQLResult(ISnapshot s, PaginationRequest pr);

	Response<Overview> getInspectorOverview(ISnapshot s, int objectId);

	Response<AttributeWrapper> getInspectorAttributes(ISnapshot s, int objectId, PaginationRequest pr, double maskPercentage);

	Response<StaticFieldWrapper> getInspectorStatics(ISnapshot s, int objectId, PaginationRequest pr, double maskPercentage);

	Response<String> getInspectorValue(ISnapshot s, int objectId, double maskPercentage);

	Response<ClassHierarchyNode> getClassHierarchy(ISnapshot s, int objectId);

	Response<StackTraceFrame> getThreadStackTrace(ISnapshot s, int threadId);

	Response<Thread> getThreadById(ISnapshot s, int threadId);

	Response<?> getObjectInfo(ISnapshot s, int objectId);

	Response<?> getChildrenInboundOfObject(ISnapshot s, int objectId, PaginationRequest pr, String hdPath);

	Response<?> getChildrenOutboundOfObject(ISnapshot s, int objectId, PaginationRequest pr, String hdPath);

	Response<?> getPathToGCRoots(ISnapshot s, int originId, int skip, int pageSize);

	Response<?> getRootsOfMergePathToGCRootsByClassId(ISnapshot s, int classId, Group group, PaginationRequest pr);

	Response<?> getChildrenOfMergePathToGCRootsByClassId(ISnapshot s, int classId, List<Integer> idPathInResultTree, Group group, PaginationRequest pr);

	Response<?> getInboundClassOfClassReference(ISnapshot s, int objectId);

	Response<?> getOutboundClassOfClassReference(ISnapshot s, int objectId);

	Response<?> getChildrenInboundClassOfClassReference(ISnapshot s, List<Integer> idPathInResultTree, PaginationRequest pr);

	Response<?> getChildrenOutboundClassOfClassReference(ISnapshot s, List<Integer> idPathInResultTree, PaginationRequest pr);
}
