/*
 * Carries two long totals and one nullable holder per memory category, each holder of its own
 * category type, shaped for Jackson to turn to and from JSON. Every member is a plain field with a
 * getter and setter. Nothing is computed or checked here, so readers get back exactly what callers
 * set. The class-level NON_NULL rule leaves absent categories out of the output. The nmt field has
 * two accessor pairs, and only one of them is visible to Jackson.
 */
package com.renvalor.nm.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * NON_NULL drops any null category holder from the serialized JSON. The two long totals are
 * primitives, so they are always written, as 0 when never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NativeMemoryEvent {
    /**
     * Primitive long with a default of 0. If incoming JSON leaves it out, a fresh object keeps 0,
     * which cannot be told apart from a real zero total.
     */
    private long totalReserved;
    private long totalCommitted;

    /**
     * Stored independently of totalReserved and totalCommitted; no code here derives one from the
     * others.
     */
    private TotalMemory totalMemory;

    private JavaHeapMU javaHeap;

    private ClassMU classMU;

    private ThreadMU thread;

    private CodeMU code;

    private GCMU gc;

    private CompilerMU compiler;

    private InternalMU internal;

    private SymbolMU symbol;

    private NMTMU nmt;

    private ArenaChunkMU arenaChunk;

    private SharedClassSpaceMU sharedClassSpace;

    private GCCardSetMU gcCardSet;

    private TracingMU tracing;

    private ModuleMU module;

    private SafePointMU safePoint;

    private SynchronizationMU synchronization;

    /**
     * Field and accessors keep the spelling serviceabilty. Jackson names the property from the
     * getter, so the JSON key is serviceabilty, and changing the spelling would change the JSON
     * shape.
     */
    private ServicabilityMU serviceabilty;

    private MetaspaceMU metaspace;

    private StringDeDuplicationMU stringDuplication;

    private UnknownMU unknown;

    private ObjectMonitorsMU objectMonitors;

    private PooledFreeChunksMU pooledFreeChunks;

    private MemoryTrackingMU memoryTracking;

    /**
     * The JSON key comes from getOtheMu and is otheMu, spelled exactly so.
     */
    private OtherMU otheMu;

    private ArgumentsMU argumentsMu;

    private LoggingMU loggingMu;

    private SynchronizerMU synchronizerMU;

    public OtherMU getOtheMu() {
        return otheMu;
    }

    public void setOtheMu(OtherMU otheMu) {
        this.otheMu = otheMu;
    }

    public PooledFreeChunksMU getPooledFreeChunks() {
        return pooledFreeChunks;
    }

    public void setPooledFreeChunks(PooledFreeChunksMU pooledFreeChunks) {
        this.pooledFreeChunks = pooledFreeChunks;
    }

    public MemoryTrackingMU getMemoryTracking() {
        return memoryTracking;
    }

    public void setMemoryTracking(MemoryTrackingMU memoryTracking) {
        this.memoryTracking = memoryTracking;
    }

    public UnknownMU getUnknown() {
        return unknown;
    }

    public void setUnknown(UnknownMU unknown) {
        this.unknown = unknown;
    }

    public ObjectMonitorsMU getObjectMonitors() {
        return objectMonitors;
    }

    public void setObjectMonitors(ObjectMonitorsMU objectMonitors) {
        this.objectMonitors = objectMonitors;
    }

    public SharedClassSpaceMU getSharedClassSpace() {
        return sharedClassSpace;
    }

    public void setSharedClassSpace(SharedClassSpaceMU sharedClassSpace) {
        this.sharedClassSpace = sharedClassSpace;
    }

    public GCCardSetMU getGcCardSet() {
        return gcCardSet;
    }

    public void setGcCardSet(GCCardSetMU gcCardSet) {
        this.gcCardSet = gcCardSet;
    }

    /**
     * The explicit name makes this pair the visible nmt accessors. Jackson derives nmt from both
     * getNmt and getNMT, and the other pair carries JsonIgnore. Without this annotation, that
     * ignore could drop the whole nmt property instead of only the duplicate.
     */
    @JsonProperty("nmt")
    public NMTMU getNmt() {
        return nmt;
    }

    @JsonProperty("nmt")
    public void setNmt(NMTMU nmt) {
        this.nmt = nmt;
    }

    public TracingMU getTracing() {
        return tracing;
    }

    public void setTracing(TracingMU tracing) {
        this.tracing = tracing;
    }

    public ModuleMU getModule() {
        return module;
    }

    public void setModule(ModuleMU module) {
        this.module = module;
    }

    public SafePointMU getSafePoint() {
        return safePoint;
    }

    public void setSafePoint(SafePointMU safePoint) {
        this.safePoint = safePoint;
    }

    public SynchronizationMU getSynchronization() {
        return synchronization;
    }

    public void setSynchronization(SynchronizationMU synchronization) {
        this.synchronization = synchronization;
    }

    public ServicabilityMU getServiceabilty() {
        return serviceabilty;
    }

    public void setServiceabilty(ServicabilityMU serviceabilty) {
        this.serviceabilty = serviceabilty;
    }

    public MetaspaceMU getMetaspace() {
        return metaspace;
    }

    public void setMetaspace(MetaspaceMU metaspace) {
        this.metaspace = metaspace;
    }

    public StringDeDuplicationMU getStringDuplication() {
        return stringDuplication;
    }

    public void setStringDuplication(StringDeDuplicationMU stringDuplication) {
        this.stringDuplication = stringDuplication;
    }

    public long getTotalReserved() {
        return totalReserved;
    }

    public void setTotalReserved(long totalReserved) {
        this.totalReserved = totalReserved;
    }

    public long getTotalCommitted() {
        return totalCommitted;
    }

    public void setTotalCommitted(long totalCommitted) {
        this.totalCommitted = totalCommitted;
    }

    public JavaHeapMU getJavaHeap() {
        return javaHeap;
    }

    public void setJavaHeap(JavaHeapMU javaHeap) {
        this.javaHeap = javaHeap;
    }

    /**
     * The getter yields the JSON key classMU, the same as the field name.
     */
    public ClassMU getClassMU() {
        return classMU;
    }

    public void setClassMU(ClassMU classMU) {
        this.classMU = classMU;
    }

    public ThreadMU getThread() {
        return thread;
    }

    public void setThread(ThreadMU thread) {
        this.thread = thread;
    }

    public CodeMU getCode() {
        return code;
    }

    public void setCode(CodeMU code) {
        this.code = code;
    }

    /**
     * Default Jackson naming lowers the leading capitals of GC, so the key is gc, matching the
     * field.
     */
    public GCMU getGC() {
        return gc;
    }

    public void setGC(GCMU gc) {
        this.gc = gc;
    }

    public CompilerMU getCompiler() {
        return compiler;
    }

    public void setCompiler(CompilerMU compiler) {
        this.compiler = compiler;
    }

    public InternalMU getInternal() {
        return internal;
    }

    public void setInternal(InternalMU internal) {
        this.internal = internal;
    }

    public SymbolMU getSymbol() {
        return symbol;
    }

    public void setSymbol(SymbolMU symbol) {
        this.symbol = symbol;
    }

    /**
     * This is the second accessor pair for the nmt field. Jackson ignores it and reads and writes
     * the property nmt through getNmt and setNmt.
     */
    @JsonIgnore
    public NMTMU getNMT() {
        return nmt;
    }

    /**
     * Both NMT setters write the same field, so whichever is called last decides what is
     * serialized.
     */
    @JsonIgnore
    public void setNMT(NMTMU nmt) {
        this.nmt = nmt;
    }

    public ArenaChunkMU getArenaChunk() {
        return arenaChunk;
    }

    public void setArenaChunk(ArenaChunkMU arenaChunk) {
        this.arenaChunk = arenaChunk;
    }

    public TotalMemory getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(TotalMemory totalMemory) {
        this.totalMemory = totalMemory;
    }

    public ArgumentsMU getArgumentsMu() {
        return argumentsMu;
    }

    public void setArgumentsMu(ArgumentsMU argumentsMu) {
        this.argumentsMu = argumentsMu;
    }

    public LoggingMU getLoggingMu() {
        return loggingMu;
    }

    public void setLoggingMu(LoggingMU loggingMu) {
        this.loggingMu = loggingMu;
    }

    /**
     * The key is synchronizerMU. This is a separate field from synchronization above despite the
     * similar name.
     */
    public SynchronizerMU getSynchronizerMU() {
        return synchronizerMU;
    }

    public void setSynchronizerMU(SynchronizerMU synchronizerMU) {
        this.synchronizerMU = synchronizerMU;
    }
}
