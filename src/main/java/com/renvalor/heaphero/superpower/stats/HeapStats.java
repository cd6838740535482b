package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.report.ReportFormatter;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gridkit.jvmtool.heapdump.HeapWalker;
import org.netbeans.lib.profiler.heap.FieldValue;
import org.netbeans.lib.profiler.heap.GCRoot;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;
import org.netbeans.lib.profiler.heap.JavaFrameGCRoot;
import org.netbeans.lib.profiler.heap.ObjectArrayInstance;
import org.netbeans.lib.profiler.heap.ObjectFieldValue;
import org.netbeans.lib.profiler.heap.PrimitiveArrayInstance;
import org.netbeans.lib.profiler.heap.ThreadObjectGCRoot;

/**
 * The memory statistics of one heap dump, read in two passes over its objects: counts and sizes
 * per class, duplicate strings (same text), duplicate primitive arrays (same type and content,
 * not counting the arrays behind strings), duplicate other objects (same class and field values),
 * inefficient collections (empty or under half full), inefficient arrays (empty, all null/zero,
 * or - object arrays - more than half null), boxed numbers (memory beyond the primitive value)
 * and the fixed per-object header. For the largest waste of each kind it also keeps some of the
 * wasteful objects, whose chains of references from a GC root make the "who is holding them"
 * clusters.
 */
public class HeapStats {

	private static final Set<String> BOXED_TYPES = new HashSet<>(Arrays.asList("java.lang.Integer", "java.lang.Long",
			"java.lang.Short", "java.lang.Byte", "java.lang.Character", "java.lang.Float", "java.lang.Double",
			"java.lang.Boolean"));
	/** Collections read by their element count field and their backing array field. */
	private static final Map<String, String[]> COLLECTIONS = new HashMap<>();
	static {
		COLLECTIONS.put("java.util.ArrayList", new String[] { "size", "elementData" });
		COLLECTIONS.put("java.util.Vector", new String[] { "elementCount", "elementData" });
		COLLECTIONS.put("java.util.HashMap", new String[] { "size", "table" });
		COLLECTIONS.put("java.util.LinkedHashMap", new String[] { "size", "table" });
		COLLECTIONS.put("java.util.WeakHashMap", new String[] { "size", "table" });
		COLLECTIONS.put("java.util.Hashtable", new String[] { "count", "table" });
	}

	/** Wasteful objects kept per kind for the reference chains, and clusters made of them. */
	private static final int MAX_RECORDED = 1000;
	private static final int MAX_TOP = 10;
	private static final int MAX_CHAIN = 12;
	private static final int MAX_TABLE_ROWS = 20;

	/**
	 * A wasteful object, the memory it wastes and the word for how it wastes it.
	 */
	private static class Waste {
		final Instance instance;
		final long bytes;
		final String token;
		final String value;
		final int objects;

		Waste(Instance instance, long bytes, String token, String value, int objects) {
			this.instance = instance;
			this.bytes = bytes;
			this.token = token;
			this.value = value;
			this.objects = objects;
		}
	}

	private final Map<ProblemKind, List<Waste>> wasteful = new EnumMap<>(ProblemKind.class);
	private final Map<ProblemKind, List<FinalObjCluster>[]> clusters = new EnumMap<>(ProblemKind.class);

	public final Heap heap;
	public final Flags flags;
	public final DupStringStats dupStrings = new DupStringStats();
	public final DupObjStats dupOtherObjects = new DupObjStats();
	public final DupObjStats dupPrimitiveArrays = new DupObjStats();
	/**
	 * The objects waiting for finalization: one root (the finalizer queue) whose children are their
	 * classes; empty when no object waits. Their memory is the size of the objects themselves.
	 */
	public final List<ObjTreeNode.GCRoot> unfinalizedObjRoots = new ArrayList<>();
	public long unfinalizedObjsRetainedMemory;

	private final BadContainerStats badCollections = new BadContainerStats();
	private final BadContainerStats badObjArrays = new BadContainerStats();
	private final BadContainerStats badPrimitiveArrays = new BadContainerStats();
	private final BoxedNumStats boxedNumbers = new BoxedNumStats();
	private final Map<Long, ClassStats> classStats = new LinkedHashMap<>();
	private final Map<Long, JClass> classes = new HashMap<>();
	private int numAllObjs;
	private long totalObjSize;
	private final int referenceSize;
	private final int headerSize;

	public HeapStats(Heap heap, Flags flags) {
		this.heap = heap;
		this.flags = flags;
		JavaClass object = heap.dump.getJavaClassByName("java.lang.Object");
		this.headerSize = object == null ? 16 : object.getInstanceSize();
		this.referenceSize = headerSize >= 16 ? 8 : 4;
		Set<Long> stringArrays = readStrings();
		Map<Object, Group> primitiveGroups = new HashMap<>();
		Map<Object, Group> objectGroups = new HashMap<>();
		for (Instance instance : heap.dump.getAllInstances()) {
			JClass clazz = jclass(instance.getJavaClass());
			long size = instance.getSize();
			numAllObjs++;
			totalObjSize += size;
			ClassStats cs = classStats.computeIfAbsent(instance.getJavaClass().getJavaClassId(), id -> new ClassStats(clazz));
			cs.numInstances++;
			cs.size += size;
			if (instance instanceof PrimitiveArrayInstance) {
				readPrimitiveArray((PrimitiveArrayInstance) instance, clazz, size, stringArrays, primitiveGroups);
			} else if (instance instanceof ObjectArrayInstance) {
				readObjectArray((ObjectArrayInstance) instance, clazz, size);
			} else {
				readObject(instance, clazz, size, objectGroups);
			}
		}
		finish(primitiveGroups, dupPrimitiveArrays, ProblemKind.DUP_PRIMITIVE_ARRAYS);
		finish(objectGroups, dupOtherObjects, ProblemKind.DUP_OTHER_OBJECTS);
		boxedNumbers.boxedNumByType.sort(Comparator.comparingLong((ClassStats c) -> c.ovhd).reversed());
		readFinalizerQueue();
	}

	/**
	 * An object waits for finalization when its java.lang.ref.Finalizer has been put on the
	 * finalizer queue (its queue field then holds the ReferenceQueue "enqueued" marker).
	 */
	private void readFinalizerQueue() {
		JavaClass finalizer = heap.dump.getJavaClassByName("java.lang.ref.Finalizer");
		if (finalizer == null) {
			return;
		}
		Map<String, long[]> byClass = new LinkedHashMap<>();
		for (Instance reference : finalizer.getInstances()) {
			Object referent = reference.getValueOfField("referent");
			Object queue = reference.getValueOfField("queue");
			if (referent instanceof Instance && queue instanceof Instance
					&& ((Instance) queue).getJavaClass().getName().equals("java.lang.ref.ReferenceQueue$Null")) {
				long[] counts = byClass.computeIfAbsent(((Instance) referent).getJavaClass().getName(), k -> new long[2]);
				counts[0]++;
				counts[1] += ((Instance) referent).getSize();
				unfinalizedObjsRetainedMemory += ((Instance) referent).getSize();
			}
		}
		if (byClass.isEmpty()) {
			return;
		}
		int waiting = byClass.values().stream().mapToInt(c -> (int) c[0]).sum();
		ObjTreeNode.GCRoot root = new ObjTreeNode.GCRoot("java.lang.ref.Finalizer queue", waiting, unfinalizedObjsRetainedMemory, null);
		byClass.forEach((name, counts) -> new ObjTreeNode(name, (int) counts[0], counts[1], root));
		unfinalizedObjRoots.add(root);
	}

	/**
	 * Equal objects: how many, their size and one of them.
	 */
	private static class Group {
		final JClass clazz;
		final Instance first;
		final long size;
		int count;

		Group(JClass clazz, Instance first, long size) {
			this.clazz = clazz;
			this.first = first;
			this.size = size;
		}
	}

	private JClass jclass(JavaClass javaClass) {
		return classes.computeIfAbsent(javaClass.getJavaClassId(), id -> new JClass(javaClass));
	}

	/**
	 * Groups the strings by text and returns the ids of the arrays behind them.
	 */
	private Set<Long> readStrings() {
		Set<Long> arrays = new HashSet<>();
		JavaClass stringClass = heap.dump.getJavaClassByName("java.lang.String");
		if (stringClass == null) {
			return arrays;
		}
		Map<String, List<Instance>> byText = new HashMap<>();
		for (Instance string : stringClass.getInstances()) {
			dupStrings.nStrings++;
			Object value = string.getValueOfField("value");
			if (value instanceof Instance) {
				arrays.add(((Instance) value).getInstanceId());
			}
			String text = HeapWalker.stringValue(string);
			byText.computeIfAbsent(text, t -> new ArrayList<>(1)).add(string);
		}
		dupStrings.nUniqueStringValues = byText.size();
		Map<DupObject, List<Instance>> copies = new HashMap<>();
		for (List<Instance> same : byText.values()) {
			if (same.size() < 2) {
				continue;
			}
			long ovhd = 0;
			Set<Long> seenArrays = new HashSet<>();
			for (int i = 0; i < same.size(); i++) {
				Instance string = same.get(i);
				Object value = string.getValueOfField("value");
				boolean newArray = value instanceof Instance && seenArrays.add(((Instance) value).getInstanceId());
				if (i > 0) {
					ovhd += string.getSize() + (newArray ? ((Instance) value).getSize() : 0);
				}
			}
			DupStringStats.DupString dup = new DupStringStats.DupString();
			dup.nInstances = same.size();
			dup.ovhd = ovhd;
			dup.objIdxInObjTable = heap.addToObjTable(same.get(0));
			copies.put(dup, same);
			dupStrings.dupStrings.add(dup);
			dupStrings.dupStringsOvhd += ovhd;
		}
		dupStrings.dupStrings.sort(Comparator.comparingLong((DupObject d) -> d.ovhd).reversed());
		for (DupObject dup : dupStrings.dupStrings.subList(0, Math.min(MAX_TOP, dupStrings.dupStrings.size()))) {
			List<Instance> same = copies.get(dup);
			String text = HeapWalker.stringValue(same.get(0));
			for (Instance copy : same.subList(1, same.size())) {
				record(ProblemKind.DUP_STRINGS, copy, copy.getSize(), "DUPLICATES", text);
			}
		}
		return arrays;
	}

	private void readPrimitiveArray(PrimitiveArrayInstance array, JClass clazz, long size, Set<Long> stringArrays,
			Map<Object, Group> groups) {
		badPrimitiveArrays.addContainer(clazz);
		List<Object> values = array.getValues();
		if (values.isEmpty()) {
			badPrimitiveArrays.addBad(clazz, BadContainerKind.EMPTY, size);
			record(ProblemKind.BAD_PRIMITIVE_ARRAYS, array, size, BadContainerKind.EMPTY.name(), null);
		} else if (values.stream().allMatch(HeapStats::isZero)) {
			badPrimitiveArrays.addBad(clazz, BadContainerKind.ALL_NULLS_OR_ZEROS, size);
			record(ProblemKind.BAD_PRIMITIVE_ARRAYS, array, size, BadContainerKind.ALL_NULLS_OR_ZEROS.name(), null);
		}
		if (!stringArrays.contains(array.getInstanceId())) {
			groups.computeIfAbsent(Arrays.asList(clazz.humanFriendlyName, values), k -> new Group(clazz, array, size)).count++;
		}
	}

	private static boolean isZero(Object value) {
		if (value instanceof Boolean) {
			return !((Boolean) value);
		}
		if (value instanceof Character) {
			return ((Character) value) == 0;
		}
		String text = String.valueOf(value);
		return text.equals("0") || text.equals("0.0") || text.equals("false") || text.equals("\u0000");
	}

	private void readObjectArray(ObjectArrayInstance array, JClass clazz, long size) {
		badObjArrays.addContainer(clazz);
		List<Long> ids = array.getValueIDs();
		long nulls = ids.stream().filter(id -> id == 0).count();
		BadContainerKind kind = ids.isEmpty() ? BadContainerKind.EMPTY
				: nulls == ids.size() ? BadContainerKind.ALL_NULLS_OR_ZEROS : nulls * 2 > ids.size() ? BadContainerKind.SPARSE : null;
		if (kind != null) {
			long waste = kind == BadContainerKind.SPARSE ? nulls * referenceSize : size;
			badObjArrays.addBad(clazz, kind, waste);
			record(ProblemKind.BAD_OBJ_ARRAYS, array, waste, kind.name(), null);
		}
	}

	private void readObject(Instance instance, JClass clazz, long size, Map<Object, Group> groups) {
		String name = clazz.humanFriendlyName;
		if (BOXED_TYPES.contains(name)) {
			ClassStats boxed = boxedStats(clazz);
			long waste = size - primitiveSize(name);
			boxed.numInstances++;
			boxed.size += size;
			boxed.ovhd += waste;
			boxedNumbers.nObjs++;
			boxedNumbers.ovhd += waste;
			record(ProblemKind.BOXED_NUMBERS, instance, waste, "BOXED", String.valueOf(HeapWalker.<Object>valueOf(instance)));
		} else if (COLLECTIONS.containsKey(name)) {
			readCollection(instance, clazz, size, COLLECTIONS.get(name));
		}
		if (name.equals("java.lang.String") || name.equals("java.lang.Class") || BOXED_TYPES.contains(name)) {
			return;
		}
		List<Object> key = new ArrayList<>();
		key.add(instance.getJavaClass().getJavaClassId());
		for (FieldValue field : instance.getFieldValues()) {
			key.add(field instanceof ObjectFieldValue ? ((ObjectFieldValue) field).getInstanceId() : field.getValue());
		}
		groups.computeIfAbsent(key, k -> new Group(clazz, instance, size)).count++;
	}

	private ClassStats boxedStats(JClass clazz) {
		for (ClassStats cs : boxedNumbers.boxedNumByType) {
			if (cs.clazz == clazz) {
				return cs;
			}
		}
		ClassStats cs = new ClassStats(clazz);
		boxedNumbers.boxedNumByType.add(cs);
		return cs;
	}

	private static int primitiveSize(String boxedType) {
		switch (boxedType) {
		case "java.lang.Long":
		case "java.lang.Double":
			return 8;
		case "java.lang.Integer":
		case "java.lang.Float":
			return 4;
		case "java.lang.Short":
		case "java.lang.Character":
			return 2;
		default:
			return 1;
		}
	}

	private void readCollection(Instance collection, JClass clazz, long size, String[] fields) {
		badCollections.addContainer(clazz);
		Object count = collection.getValueOfField(fields[0]);
		Object backing = collection.getValueOfField(fields[1]);
		int elements = count instanceof Number ? ((Number) count).intValue() : -1;
		int capacity = backing instanceof ObjectArrayInstance ? ((ObjectArrayInstance) backing).getLength() : 0;
		long backingSize = backing instanceof Instance ? ((Instance) backing).getSize() : 0;
		if (elements == 0) {
			badCollections.addBad(clazz, BadContainerKind.EMPTY, size + backingSize);
			record(ProblemKind.BAD_COLLECTIONS, collection, size + backingSize, BadContainerKind.EMPTY.name(), null);
		} else if (elements > 0 && capacity > 0 && elements * 2 < capacity) {
			badCollections.addBad(clazz, BadContainerKind.SPARSE, (long) (capacity - elements) * referenceSize);
			record(ProblemKind.BAD_COLLECTIONS, collection, (long) (capacity - elements) * referenceSize, BadContainerKind.SPARSE.name(), null);
		}
	}

	private void finish(Map<Object, Group> groups, DupObjStats stats, ProblemKind kind) {
		Map<JClass, DupObjStats.DupObjType> types = new LinkedHashMap<>();
		Map<DupObject, Group> groupOf = new HashMap<>();
		for (Group group : groups.values()) {
			stats.nObjs += group.count;
			stats.nUniqObjs++;
			if (group.count < 2) {
				continue;
			}
			DupObject dup = new DupObject();
			dup.nInstances = group.count;
			dup.ovhd = group.size * (group.count - 1);
			dup.objIdxInObjTable = heap.addToObjTable(group.first);
			groupOf.put(dup, group);
			stats.dupObjs.add(dup);
			stats.dupObjsOvhd += dup.ovhd;
			DupObjStats.DupObjType type = types.computeIfAbsent(group.clazz, DupObjStats.DupObjType::new);
			type.nObjs += group.count;
			type.nUniqObjs++;
			type.ovhd += dup.ovhd;
		}
		stats.dupObjs.sort(Comparator.comparingLong((DupObject d) -> d.ovhd).reversed());
		for (DupObject dup : stats.dupObjs.subList(0, Math.min(MAX_TOP, stats.dupObjs.size()))) {
			record(kind, groupOf.get(dup).first, dup.ovhd, "DUPLICATES", heap.getObjectForObjTableIdx(dup.objIdxInObjTable).valueAsString(),
					dup.nInstances);
		}
		stats.dupObjTypes.addAll(types.values());
		stats.dupObjTypes.sort(Comparator.comparingLong((DupObjStats.DupObjType t) -> t.ovhd).reversed());
	}

	public BadContainerStats badCollections() {
		return badCollections;
	}

	public BadContainerStats badObjArrays() {
		return badObjArrays;
	}

	public BadContainerStats badPrimitiveArrays() {
		return badPrimitiveArrays;
	}

	public BoxedNumStats boxedNumbers() {
		return boxedNumbers;
	}

	public ObjHistogram objHistogram() {
		return new ObjHistogram(classStats.values());
	}

	public int numAllObjs() {
		return numAllObjs;
	}

	public int numClasses() {
		return heap.dump.getAllClasses().size();
	}

	public long totalObjSize() {
		return totalObjSize;
	}

	/**
	 * The header every object carries (the size of a plain java.lang.Object).
	 */
	public int fixedPerObjectOvhd() {
		return headerSize;
	}

	private void record(ProblemKind kind, Instance instance, long bytes, String token, String value) {
		record(kind, instance, bytes, token, value, 1);
	}

	/**
	 * Keeps a wasteful object (standing for objects objects) for the reference chains of its kind.
	 */
	private void record(ProblemKind kind, Instance instance, long bytes, String token, String value, int objects) {
		List<Waste> list = wasteful.computeIfAbsent(kind, k -> new ArrayList<>());
		if (list.size() < MAX_RECORDED) {
			list.add(new Waste(instance, bytes, token, value, objects));
		}
	}

	/**
	 * The wasteful objects of a kind grouped by the chain of references that holds them (from
	 * the object up to its GC root), largest waste first, at most ten clusters; in element 0.
	 * Null when no wasteful object of the kind was kept.
	 */
	@SuppressWarnings("unchecked")
	public synchronized List<FinalObjCluster>[] getBadObjectClusters(ProblemKind kind, long memNums, ReportFormatter fmt) {
		if (clusters.containsKey(kind)) {
			return clusters.get(kind);
		}
		List<Waste> list = wasteful.get(kind);
		List<FinalObjCluster>[] result = null;
		if (list != null && !list.isEmpty()) {
			Map<String, List<Waste>> byChain = new LinkedHashMap<>();
			Map<String, List<Instance>> chains = new HashMap<>();
			for (Waste waste : list) {
				List<Instance> chain = referenceChain(waste.instance);
				StringBuilder key = new StringBuilder(waste.token).append('|').append(waste.instance.getJavaClass().getName());
				chain.forEach(holder -> key.append('<').append(holder.getJavaClass().getName()));
				byChain.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(waste);
				chains.putIfAbsent(key.toString(), chain);
			}
			List<FinalObjCluster> found = new ArrayList<>();
			byChain.entrySet().stream()
					.sorted((a, b) -> Long.compare(total(b.getValue()), total(a.getValue()))).limit(MAX_TOP)
					.forEach(e -> found.add(cluster(kind, e.getValue(), chains.get(e.getKey()), fmt)));
			result = new List[] { found };
		}
		clusters.put(kind, result);
		return result;
	}

	private static long total(List<Waste> wastes) {
		return wastes.stream().mapToLong(w -> w.bytes).sum();
	}

	/**
	 * The objects holding the instance, nearest first, up to its GC root.
	 */
	private static List<Instance> referenceChain(Instance instance) {
		List<Instance> chain = new ArrayList<>();
		Instance holder = instance.isGCRoot() ? null : instance.getNearestGCRootPointer();
		while (holder != null && chain.size() < MAX_CHAIN) {
			chain.add(holder);
			Instance next = holder.isGCRoot() ? null : holder.getNearestGCRootPointer();
			holder = next == holder ? null : next;
		}
		return chain;
	}

	private FinalObjCluster cluster(ProblemKind kind, List<Waste> wastes, List<Instance> chain, ReportFormatter fmt) {
		int count = wastes.stream().mapToInt(w -> w.objects).sum();
		long bytes = total(wastes);
		Instance top = chain.isEmpty() ? wastes.get(0).instance : chain.get(chain.size() - 1);
		GCRoot gcRoot = top.isGCRoot() ? heap.dump.getGCRoot(top) : null;
		String rootName = top.getJavaClass().getName() + (gcRoot != null ? " [GC root: " + gcRoot.getKind() + "]" : "");
		ObjTreeNode node = new ObjTreeNode.GCRoot(rootName, count, bytes, heapGCRoot(gcRoot));
		for (int i = chain.size() - 2; i >= 0; i--) {
			node = new ObjTreeNode(chain.get(i).getJavaClass().getName(), count, bytes, node);
		}
		String type = wastes.get(0).instance.getJavaClass().getName();
		if (!chain.isEmpty()) {
			node = new ObjTreeNode(type, count, bytes, node);
		}
		FinalObjCluster cluster = new FinalObjCluster();
		cluster.aggrParent = node;
		String size = fmt.sizeText(bytes);
		Map<String, Integer> values = new LinkedHashMap<>();
		wastes.forEach(w -> values.merge(w.value != null ? w.value : type, w.objects, Integer::sum));
		if (kind == ProblemKind.DUP_STRINGS) {
			cluster.summary = size + " (" + fmt.percentText(bytes) + "), " + count + " / " + count + " dup strings (" + values.size()
					+ " unique), held by " + (chain.isEmpty() ? type : chain.get(0).getJavaClass().getName());
		} else {
			cluster.summary = size + " (" + fmt.percentText(bytes) + "): " + type + ": " + count + " objects 100% are " + wastes.get(0).token;
		}
		cluster.table = new ArrayList<>();
		cluster.table.add(new String[] { "Objects", "Value" });
		values.entrySet().stream().limit(MAX_TABLE_ROWS)
				.forEach(e -> cluster.table.add(new String[] { String.valueOf(e.getValue()), e.getKey() }));
		return cluster;
	}

	private static HeapGCRoot heapGCRoot(GCRoot root) {
		if (root instanceof ThreadObjectGCRoot) {
			return new HeapGCRoot.JavaLocal(root, (ThreadObjectGCRoot) root);
		}
		if (root instanceof JavaFrameGCRoot) {
			return new HeapGCRoot.JavaLocal(root, ((JavaFrameGCRoot) root).getThreadGCRoot());
		}
		return root == null ? null : new HeapGCRoot(root);
	}
}
