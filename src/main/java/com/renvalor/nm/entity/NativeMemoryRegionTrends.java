/*
 * Collects an ordered list of ReservedCommitted samples for each memory category, so a series can
 * be built one point at a time and then serialized with Jackson. Each list starts as null. Its
 * addTo method skips null items, creates an ArrayList on the first real item and appends, so
 * insertion order is series order. Because of NON_NULL, a category that never got an item is left
 * out of the JSON instead of showing as an empty array. Getters hand out the live list and setters
 * replace it, so adds made after a set go into the caller's list.
 */
package com.renvalor.nm.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Only null lists are dropped. A list set to an empty list through a setter is still written as an
 * empty array.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NativeMemoryRegionTrends {

    /**
     * Twenty-eight lists share this one declaration, and each starts null. Some names end in Trend
     * and others do not. Jackson keys follow the getter names, not these field names.
     */
    private List<ReservedCommitted> totalMemoryTrend, javaHeapTrend,classSizeTrend, threadTrend, codeTrend,
            gcTrend,compilerTrend, internalTrend, symbolTrend, nmtTrend, arenaChunkTrend, gcCardSet,
            sharedClassSpace, tracing, module, safePoint, synchronization, serviceability, metaspace,
            stringDeDuplication, unknown, objMonitors, pooledFreeChunks, memoryTracking, others, arguments, logging,synchronizer;

    /**
     * Returns the live list, or null if nothing was ever added or set, so callers that iterate it
     * must check for null first.
     */
    public List<ReservedCommitted> getUnknown() {
        return unknown;
    }

    /**
     * Replaces the list reference. Later addToUnknown calls append to the supplied list, so it
     * must be mutable; an unmodifiable list would make the next add throw
     * UnsupportedOperationException.
     */
    public void setUnknown(List<ReservedCommitted> unknown) {
        this.unknown = unknown;
    }

    public List<ReservedCommitted> getOthers() {
        return others;
    }

    public void setOthers(List<ReservedCommitted> others) {
        this.others = others;
    }

    public List<ReservedCommitted> getPooledFreeChunks() {
        return pooledFreeChunks;
    }

    public void setPooledFreeChunks(List<ReservedCommitted> pooledFreeChunks) {
        this.pooledFreeChunks = pooledFreeChunks;
    }

    public List<ReservedCommitted> getMemoryTracking() {
        return memoryTracking;
    }

    public void setMemoryTracking(List<ReservedCommitted> memoryTracking) {
        this.memoryTracking = memoryTracking;
    }

    /**
     * The key is objMonitors, taken from this getter. The adder is named addToObjectMonitors, but
     * both touch this same field.
     */
    public List<ReservedCommitted> getObjMonitors() {
        return objMonitors;
    }

    public void setObjMonitors(List<ReservedCommitted> objMonitors) {
        this.objMonitors = objMonitors;
    }

    public List<ReservedCommitted> getGcCardSet() {
        return gcCardSet;
    }

    public void setGcCardSet(List<ReservedCommitted> gcCardSet) {
        this.gcCardSet = gcCardSet;
    }

    public List<ReservedCommitted> getSharedClassSpace() {
        return sharedClassSpace;
    }

    public void setSharedClassSpace(List<ReservedCommitted> sharedClassSpace) {
        this.sharedClassSpace = sharedClassSpace;
    }

    public List<ReservedCommitted> getTracing() {
        return tracing;
    }

    public void setTracing(List<ReservedCommitted> tracing) {
        this.tracing = tracing;
    }

    public List<ReservedCommitted> getModule() {
        return module;
    }

    public void setModule(List<ReservedCommitted> module) {
        this.module = module;
    }

    public List<ReservedCommitted> getSafePoint() {
        return safePoint;
    }

    public void setSafePoint(List<ReservedCommitted> safePoint) {
        this.safePoint = safePoint;
    }

    public List<ReservedCommitted> getSynchronization() {
        return synchronization;
    }

    public void setSynchronization(List<ReservedCommitted> synchronization) {
        this.synchronization = synchronization;
    }

    /**
     * The getter gives the key serviceability. The adder is spelled addToServiceAbility, yet both
     * work on this one field.
     */
    public List<ReservedCommitted> getServiceability() {
        return serviceability;
    }

    public void setServiceability(List<ReservedCommitted> serviceability) {
        this.serviceability = serviceability;
    }

    public List<ReservedCommitted> getMetaspace() {
        return metaspace;
    }

    public void setMetaspace(List<ReservedCommitted> metaspace) {
        this.metaspace = metaspace;
    }

    public List<ReservedCommitted> getStringDeDuplication() {
        return stringDeDuplication;
    }

    public void setStringDeDuplication(List<ReservedCommitted> stringDeDuplication) {
        this.stringDeDuplication = stringDeDuplication;
    }

    /**
     * Example: with javaHeapTrend null, adding a, then null, then b leaves a two-element ArrayList
     * [a, b]. The null check runs before the list is created, so calls with only null input leave
     * the field null and the category absent from the JSON.
     */
    public void addToJavaHeapTrend(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        // Lazy creation keeps untouched categories null so NON_NULL can omit them. Creating the
        // list eagerly would emit an empty array for every unused category.
        if (javaHeapTrend == null) {
            javaHeapTrend = new ArrayList<>();
        }
        javaHeapTrend.add(item);
    }

    /**
     * Same pattern as the other adders: skip null, create the list on the first item, then append.
     * Duplicates are not checked, so adding the same sample twice stores it twice.
     */
    public void addToTotalMemoryTrend(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (totalMemoryTrend == null) {
            totalMemoryTrend = new ArrayList<>();
        }
        totalMemoryTrend.add(item);
    }

    public void addToUnknown(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (unknown == null) {
            unknown = new ArrayList<>();
        }
        unknown.add(item);
    }

    public void addToObjectMonitors(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (objMonitors == null) {
            objMonitors = new ArrayList<>();
        }
        objMonitors.add(item);
    }

    public void addToPooledFreeChunks(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (pooledFreeChunks == null) {
            pooledFreeChunks = new ArrayList<>();
        }
        pooledFreeChunks.add(item);
    }

    /**
     * Appends to others, whose JSON key comes from getOthers.
     */
    public void addToOthers(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (others == null) {
            others = new ArrayList<>();
        }
        others.add(item);
    }

    public void addToMemoryTracking(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (memoryTracking == null) {
            memoryTracking = new ArrayList<>();
        }
        memoryTracking.add(item);
    }

    public void addToClassSizeTrend(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (classSizeTrend == null) {
            classSizeTrend = new ArrayList<>();
        }
        classSizeTrend.add(item);
    }

    public void addToThreadTrend(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (threadTrend == null) {
            threadTrend = new ArrayList<>();
        }
        threadTrend.add(item);
    }

    public void addToCodeTrend(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (codeTrend == null) {
            codeTrend = new ArrayList<>();
        }
        codeTrend.add(item);
    }

    /**
     * Writes gcTrend, but the JSON key is derived from the getter getGCTrend, not from this field
     * name.
     */
    public void addToGCTrend(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (gcTrend == null) {
            gcTrend = new ArrayList<>();
        }
        gcTrend.add(item);
    }

    public void addToCompilerTrend(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (compilerTrend == null) {
            compilerTrend = new ArrayList<>();
        }
        compilerTrend.add(item);
    }

    public void addToInternalTrend(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (internalTrend == null) {
            internalTrend = new ArrayList<>();
        }
        internalTrend.add(item);
    }

    public void addToSymbolTrend(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (symbolTrend == null) {
            symbolTrend = new ArrayList<>();
        }
        symbolTrend.add(item);
    }

    public void addToNMTTrend(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (nmtTrend == null) {
            nmtTrend = new ArrayList<>();
        }
        nmtTrend.add(item);
    }

    public void addToArenaChunkTrend(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (arenaChunkTrend == null) {
            arenaChunkTrend = new ArrayList<>();
        }
        arenaChunkTrend.add(item);
    }

    /**
     * This category has no Trend suffix in its field, getter or adder, unlike the first group of
     * lists.
     */
    public void addToGcCardSet(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (gcCardSet == null) {
            gcCardSet = new ArrayList<>();
        }
        gcCardSet.add(item);
    }

    public void addToSharedClassSpace(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (sharedClassSpace == null) {
            sharedClassSpace = new ArrayList<>();
        }
        sharedClassSpace.add(item);
    }

    public void addToTracing(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (tracing == null) {
            tracing = new ArrayList<>();
        }
        tracing.add(item);
    }

    public void addToModule(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (module == null) {
            module = new ArrayList<>();
        }
        module.add(item);
    }

    public void addToSafePoint(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (safePoint == null) {
            safePoint = new ArrayList<>();
        }
        safePoint.add(item);
    }

    public void addToSynchronization(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (synchronization == null) {
            synchronization = new ArrayList<>();
        }
        synchronization.add(item);
    }

    /**
     * Appends to serviceability; only this method name uses the capital A.
     */
    public void addToServiceAbility(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (serviceability == null) {
            serviceability = new ArrayList<>();
        }
        serviceability.add(item);
    }

    /**
     * Appends to metaspace. The capital S appears only in this method name; the getter is
     * getMetaspace.
     */
    public void addToMetaSpace(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (metaspace == null) {
            metaspace = new ArrayList<>();
        }
        metaspace.add(item);
    }

    public void addToStringDeDuplication(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (stringDeDuplication == null) {
            stringDeDuplication = new ArrayList<>();
        }
        stringDeDuplication.add(item);
    }

    public void addToArguments(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (arguments == null) {
            arguments = new ArrayList<>();
        }
        arguments.add(item);
    }

    public void addToLogging(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (logging == null) {
            logging = new ArrayList<>();
        }
        logging.add(item);
    }

    /**
     * Appends to synchronizer, a list separate from synchronization despite the similar name.
     */
    public void addToSynchronizer(ReservedCommitted item) {
        if (item == null) {
            return;
        }
        if (synchronizer == null) {
            synchronizer = new ArrayList<>();
        }
        synchronizer.add(item);
    }

    /**
     * Returns the same list object the adders append to. Changes a caller makes through it show up
     * in this object and in its serialized output.
     */
    public List<ReservedCommitted> getJavaHeapTrend() {
        return javaHeapTrend;
    }

    /**
     * Passing null resets the series. The field is then omitted from the JSON, and the next
     * addToJavaHeapTrend starts a fresh ArrayList.
     */
    public void setJavaHeapTrend(List<ReservedCommitted> javaHeapTrend) {
        this.javaHeapTrend = javaHeapTrend;
    }

    public List<ReservedCommitted> getClassSizeTrend() {
        return classSizeTrend;
    }

    public void setClassSizeTrend(List<ReservedCommitted> classSizeTrend) {
        this.classSizeTrend = classSizeTrend;
    }

    public List<ReservedCommitted> getThreadTrend() {
        return threadTrend;
    }

    public void setThreadTrend(List<ReservedCommitted> threadTrend) {
        this.threadTrend = threadTrend;
    }

    public List<ReservedCommitted> getCodeTrend() {
        return codeTrend;
    }

    public void setCodeTrend(List<ReservedCommitted> codeTrend) {
        this.codeTrend = codeTrend;
    }

    /**
     * Jackson takes the key from this getter. Default naming lowers the leading capitals, giving
     * gctrend rather than the field name gcTrend.
     */
    public List<ReservedCommitted> getGCTrend() {
        return gcTrend;
    }

    public void setGCTrend(List<ReservedCommitted> gcTrend) {
        this.gcTrend = gcTrend;
    }

    public List<ReservedCommitted> getCompilerTrend() {
        return compilerTrend;
    }

    public void setCompilerTrend(List<ReservedCommitted> compilerTrend) {
        this.compilerTrend = compilerTrend;
    }

    public List<ReservedCommitted> getInternalTrend() {
        return internalTrend;
    }

    public void setInternalTrend(List<ReservedCommitted> internalTrend) {
        this.internalTrend = internalTrend;
    }

    public List<ReservedCommitted> getSymbolTrend() {
        return symbolTrend;
    }

    public void setSymbolTrend(List<ReservedCommitted> symbolTrend) {
        this.symbolTrend = symbolTrend;
    }

    /**
     * Like getGCTrend, the leading capitals NMT are lowered by default naming, so the key is
     * nmttrend, not the field name nmtTrend.
     */
    public List<ReservedCommitted> getNMTTrend() {
        return nmtTrend;
    }

    public void setNMTTrend(List<ReservedCommitted> nmtTrend) {
        this.nmtTrend = nmtTrend;
    }

    public List<ReservedCommitted> getArenaChunkTrend() {
        return arenaChunkTrend;
    }

    public void setArenaChunkTrend(List<ReservedCommitted> arenaChunkTrend) {
        this.arenaChunkTrend = arenaChunkTrend;
    }

    /**
     * The key is totalMemoryTrend. The list is fed by addToTotalMemoryTrend, which follows the
     * same null-skipping pattern.
     */
    public List<ReservedCommitted> getTotalMemoryTrend() {
        return totalMemoryTrend;
    }

    public void setTotalMemoryTrend(List<ReservedCommitted> totalMemoryTrend) {
        this.totalMemoryTrend = totalMemoryTrend;
    }

    public List<ReservedCommitted> getArguments() {
        return arguments;
    }

    public void setArguments(List<ReservedCommitted> arguments) {
        this.arguments = arguments;
    }

    public List<ReservedCommitted> getLogging() {
        return logging;
    }

    public void setLogging(List<ReservedCommitted> logging) {
        this.logging = logging;
    }

    public List<ReservedCommitted> getSynchronizer() {
        return synchronizer;
    }

    /**
     * After this setter, addToSynchronizer appends into the list passed here rather than into a
     * copy, so the caller sees those additions.
     */
    public void setSynchronizer(List<ReservedCommitted> synchronizer) {
        this.synchronizer = synchronizer;
    }


}
