package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.report.ReportFormatter;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gridkit.jvmtool.heapdump.HeapWalker;
import org.netbeans.lib.profiler.heap.FieldValue;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.JavaClass;
import org.netbeans.lib.profiler.heap.ObjectArrayInstance;
import org.netbeans.lib.profiler.heap.ObjectFieldValue;
import org.netbeans.lib.profiler.heap.PrimitiveArrayInstance;

/**
 * The memory statistics of one heap dump, read in two passes over its objects: counts and sizes
 * per class, duplicate strings (same text), duplicate primitive arrays (same type and content,
 * not counting the arrays behind strings), duplicate other objects (same class and field values),
 * inefficient collections (empty or under half full), inefficient arrays (empty, all null/zero,
 * or - object arrays - more than half null), boxed numbers (memory beyond the primitive value)
 * and the fixed per-object header.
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

	public final Heap heap;
	public final Flags flags;
	public final DupStringStats dupStrings = new DupStringStats();
	public final DupObjStats dupOtherObjects = new DupObjStats();
	public final DupObjStats dupPrimitiveArrays = new DupObjStats();
	/** Roots of the objects waiting for finalization (not computed: always empty). */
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
		finish(primitiveGroups, dupPrimitiveArrays);
		finish(objectGroups, dupOtherObjects);
		boxedNumbers.boxedNumByType.sort(Comparator.comparingLong((ClassStats c) -> c.ovhd).reversed());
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
			dupStrings.dupStrings.add(dup);
			dupStrings.dupStringsOvhd += ovhd;
		}
		dupStrings.dupStrings.sort(Comparator.comparingLong((DupObject d) -> d.ovhd).reversed());
		return arrays;
	}

	private void readPrimitiveArray(PrimitiveArrayInstance array, JClass clazz, long size, Set<Long> stringArrays,
			Map<Object, Group> groups) {
		badPrimitiveArrays.addContainer(clazz);
		List<Object> values = array.getValues();
		if (values.isEmpty()) {
			badPrimitiveArrays.addBad(clazz, BadContainerKind.EMPTY, size);
		} else if (values.stream().allMatch(HeapStats::isZero)) {
			badPrimitiveArrays.addBad(clazz, BadContainerKind.ALL_NULLS_OR_ZEROS, size);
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
		if (ids.isEmpty()) {
			badObjArrays.addBad(clazz, BadContainerKind.EMPTY, size);
		} else if (nulls == ids.size()) {
			badObjArrays.addBad(clazz, BadContainerKind.ALL_NULLS_OR_ZEROS, size);
		} else if (nulls * 2 > ids.size()) {
			badObjArrays.addBad(clazz, BadContainerKind.SPARSE, nulls * referenceSize);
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
		} else if (elements > 0 && capacity > 0 && elements * 2 < capacity) {
			badCollections.addBad(clazz, BadContainerKind.SPARSE, (long) (capacity - elements) * referenceSize);
		}
	}

	private void finish(Map<Object, Group> groups, DupObjStats stats) {
		Map<JClass, DupObjStats.DupObjType> types = new LinkedHashMap<>();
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
			stats.dupObjs.add(dup);
			stats.dupObjsOvhd += dup.ovhd;
			DupObjStats.DupObjType type = types.computeIfAbsent(group.clazz, DupObjStats.DupObjType::new);
			type.nObjs += group.count;
			type.nUniqObjs++;
			type.ovhd += dup.ovhd;
		}
		stats.dupObjs.sort(Comparator.comparingLong((DupObject d) -> d.ovhd).reversed());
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

	/**
	 * The reference chains that hold the wasteful objects of a kind: not computed by this engine,
	 * so there are none (null).
	 */
	public List<FinalObjCluster>[] getBadObjectClusters(ProblemKind kind, long memNums, ReportFormatter fmt) {
		return null;
	}
}
