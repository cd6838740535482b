/*
 * Gathers the results of one heap analysis into a single response bean: problems and potential
 * leaks, a heap overview, histograms, GC roots, largest-object groups, duplicate classes, class
 * loaders, direct byte buffers, unreachable objects and system properties, alongside status,
 * message and error fields for the outcome. Each section is set on its own and nothing is computed
 * here, so a partly filled response leaves the other sections null.
 */
package com.renvalor.heaphero.entity.eat;

import com.eat.model.directbytebuffer.DirectByteBuffer;
import com.eat.model.duplicateclass.ClassItem;
import com.eat.model.gcroot.GCRootData;
import com.eat.model.heapproblem.Problem;
import com.eat.model.overview.HeapDetails;
import com.eat.model.systemproperties.SystemProperties;
import com.eat.model.topconsumer.TopConsumer;
import com.eat.model.unreachableobjects.UnreachableObject;
import com.renvalor.heaphero.entity.ErrorData;
import com.renvalor.heaphero.entity.superpower.dominatortree.DominatorTreeByGroup;
import com.renvalor.heaphero.entity.superpower.histogram.HistogramByGroup;

import java.util.List;

public class EATResponse {

    private List<Problem> problems;
    private List<PotentialMemoryLeak> potentialMemoryLeaks;
    private HeapDetails overview;
    private TopConsumer largeObjects;
    private List<HistogramByGroup> histograms;
    private List<GCRootData> gcRoots;
    private List<DominatorTreeByGroup> largestObjects;
    private List<ClassItem> duplicateClasses;
    /**
     * Written fully qualified because an unqualified ClassLoader would resolve to
     * java.lang.ClassLoader, which every Java file imports implicitly.
     */
    private com.eat.model.classloaders.ClassLoader classLoaders;
    private DirectByteBuffer directByteBuffers;
    private UnreachableObject unreachableObjects;
    private SystemProperties systemProperties;
    /**
     * Kept separately from the problems list and never derived from it, so nothing here keeps it
     * equal to that list's size; whoever fills both must keep them in step.
     */
    private int problemCount;
    private String message;
    private String detailMessage;
    /**
     * Primitive, so an unset status reads as false; the accessor is getStatus rather than
     * isStatus, which bean tools still accept for a boolean property named status.
     */
    private boolean status;
    private ErrorData error;

    public List<Problem> getProblems() {
        return problems;
    }

    public void setProblems(List<Problem> problems) {
        this.problems = problems;
    }

    public HeapDetails getOverview() {
        return overview;
    }

    public void setOverview(HeapDetails overview) {
        this.overview = overview;
    }

    /**
     * The accessors are named in the singular, so bean tools expose this list as
     * potentialMemoryLeak even though the field is potentialMemoryLeaks.
     */
    public List<PotentialMemoryLeak> getPotentialMemoryLeak() {
        return potentialMemoryLeaks;
    }

    public void setPotentialMemoryLeak(List<PotentialMemoryLeak> potentialMemoryLeaks) {
        this.potentialMemoryLeaks = potentialMemoryLeaks;
    }

    public List<HistogramByGroup> getHistograms() {
        return histograms;
    }

    public void setHistograms(List<HistogramByGroup> histograms) {
        this.histograms = histograms;
    }

    public TopConsumer getLargeObjects() {
        return largeObjects;
    }

    public void setLargeObjects(TopConsumer largeObjects) {
        this.largeObjects = largeObjects;
    }

    public List<GCRootData> getGcRoots() {
        return gcRoots;
    }

    public void setGcRoots(List<GCRootData> gcRoots) {
        this.gcRoots = gcRoots;
    }

    /**
     * The getter is singular and the setter plural, so bean introspection sees a read-only
     * property largestObject and a write-only property largestObjects, both backed by the same
     * field.
     */
    public List<DominatorTreeByGroup> getLargestObject() {
        return largestObjects;
    }

    public void setLargestObjects(List<DominatorTreeByGroup> largestObjects) {
        this.largestObjects = largestObjects;
    }

    public List<ClassItem> getDuplicateClasses() {
        return duplicateClasses;
    }

    public void setDuplicateClasses(List<ClassItem> duplicateClasses) {
        this.duplicateClasses = duplicateClasses;
    }

    public com.eat.model.classloaders.ClassLoader getClassLoaders() {
        return classLoaders;
    }

    public void setClassLoaders(com.eat.model.classloaders.ClassLoader classLoaders) {
        this.classLoaders = classLoaders;
    }

    public DirectByteBuffer getDirectByteBuffers() {
        return directByteBuffers;
    }

    public void setDirectByteBuffers(DirectByteBuffer directByteBuffers) {
        this.directByteBuffers = directByteBuffers;
    }

    public UnreachableObject getUnreachableObjects() {
        return unreachableObjects;
    }

    public void setUnreachableObjects(UnreachableObject unreachableObjects) {
        this.unreachableObjects = unreachableObjects;
    }

    public SystemProperties getSystemProperties() {
        return systemProperties;
    }

    public void setSystemProperties(SystemProperties systemProperties) {
        this.systemProperties = systemProperties;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getProblemCount() {
        return problemCount;
    }

    public void setProblemCount(int problemCount) {
        this.problemCount = problemCount;
    }

    /**
     * The getter yields the property name error while the setter yields errorData, so reading and
     * writing go through differently named properties that share one field.
     */
    public ErrorData getError() {
        return error;
    }

    public void setErrorData(ErrorData errorData) {
        this.error = errorData;
    }
}
