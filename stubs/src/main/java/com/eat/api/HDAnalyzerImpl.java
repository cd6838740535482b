/*
 * Stand-in for the heap engine class com.eat.api.HDAnalyzerImpl (not served anywhere). The heap
 * overview, the system properties and the thread stacks are read from the dump with the served
 * HPROF reader (org.gridkit.jvmtool:hprof-heap); the other analyses of the engine are not
 * available, so those calls answer with status false and a message saying so, and callers show
 * their own "failed" text.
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.mat.snapshot.ISnapshot;
import org.gridkit.jvmtool.heapdump.HeapWalker;
import org.netbeans.lib.profiler.heap.GCRoot;
import org.netbeans.lib.profiler.heap.Heap;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;
import org.netbeans.lib.profiler.heap.ThreadObjectGCRoot;

public class HDAnalyzerImpl implements HDAnalyzer {

	static final String NOT_AVAILABLE = "The heap analysis engine is not available in this installation";

	private static <T> Response<T> notAvailable() {
		Response<T> response = new Response<>();
		response.setStatus(false);
		response.setMessage(NOT_AVAILABLE);
		return response;
	}

	private static <T> Response<T> ok(T result) {
		Response<T> response = new Response<>();
		response.setStatus(true);
		response.setResult(result);
		return response;
	}

	@Override
	public Response<HeapDetails> getHeapDetails(ISnapshot s) {
		EATApplication.Snapshot snapshot = (EATApplication.Snapshot) s;
		Heap heap = snapshot.heap();
		long usedHeapSize = 0;
		long objects = 0;
		Set<Long> loaders = new HashSet<>();
		for (org.netbeans.lib.profiler.heap.Instance instance : heap.getAllInstances()) {
			usedHeapSize += instance.getSize();
			objects++;
		}
		for (JavaClass clazz : heap.getAllClasses()) {
			if (clazz.getClassLoader() != null) {
				loaders.add(clazz.getClassLoader().getInstanceId());
			}
		}
		return ok(new HeapDetails(usedHeapSize, objects, heap.getAllClasses().size(),
				loaders.size(), heap.getGCRoots().size(), snapshot.getIdentifierSize()));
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
		Heap heap = ((EATApplication.Snapshot) s).heap();
		java.util.Properties found = heap.getSystemProperties();
		if (found == null) {
			found = systemPropsMap(heap);
		}
		if (found == null) {
			Response<SystemProperties> response = notAvailable();
			response.setMessage("No system properties found in the heap dump");
			return response;
		}
		SystemProperties properties = new SystemProperties();
		found.forEach((key, value) -> properties.getProperties().put(String.valueOf(key), String.valueOf(value)));
		return ok(properties);
	}

	/**
	 * A JDK 9+ heap keeps System.props' entries in the ConcurrentHashMap of its "map" field, where
	 * the reader's own lookup (the Hashtable entries of JDK 8) finds none.
	 */
	private static java.util.Properties systemPropsMap(Heap heap) {
		JavaClass system = heap.getJavaClassByName("java.lang.System");
		Object props = system == null ? null : system.getValueOfStaticField("props");
		if (!(props instanceof Instance) || ((Instance) props).getValueOfField("map") == null) {
			return null;
		}
		java.util.Properties found = new java.util.Properties();
		for (Instance entry : HeapWalker.walk((Instance) props, "map?entrySet")) {
			Object key = HeapWalker.valueOf(entry, "key");
			Object value = HeapWalker.valueOf(entry, "val");
			if (key != null && value != null) {
				found.put(String.valueOf(key), String.valueOf(value));
			}
		}
		return found;
	}

	@Override
	public Response<Thread> getThreads(ISnapshot s, PaginationRequest pr) {
		return notAvailable();
	}

	@Override
	public Response<String> getThreads(ISnapshot s, int minThreads) {
		StringBuilder dump = new StringBuilder();
		int threads = 0;
		for (GCRoot root : ((EATApplication.Snapshot) s).heap().getGCRoots()) {
			if (!(root instanceof ThreadObjectGCRoot)) {
				continue;
			}
			threads++;
			Object name = root.getInstance() == null ? null : root.getInstance().getValueOfField("name");
			dump.append('"').append(name == null ? "thread-" + threads : HeapWalker.stringValue((org.netbeans.lib.profiler.heap.Instance) name))
					.append("\"\n");
			StackTraceElement[] frames = ((ThreadObjectGCRoot) root).getStackTrace();
			if (frames != null) {
				for (StackTraceElement frame : frames) {
					dump.append("\tat ").append(frame).append('\n');
				}
			}
			dump.append('\n');
		}
		if (threads < minThreads) {
			Response<String> response = notAvailable();
			response.setMessage("The heap dump holds " + threads + " threads, fewer than " + minThreads);
			return response;
		}
		return ok(dump.toString());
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
