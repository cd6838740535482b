/*
 * Groups four pool wrappers, each holding one MemoryStats under usage, so a debug view can nest
 * the figures by pool name.
 */
package com.renvalor.framework.entity;

/**
 * Usage of the JVM memory pools (debug information).
 */
public class MemoryPool {
    /**
     * Each pool object stays null until set; nothing here checks which pools the running JVM
     * actually has.
     */
    private MetaSpace metaSpace;
    private PSEdenSpace psEdenSpace;
    private PSOldGen psOldGen;
    private PSSurvivorSpace psSurvivorSpace;

    public MetaSpace getMetaSpace() { return metaSpace; }
    public void setMetaSpace(MetaSpace metaSpace) { this.metaSpace = metaSpace; }
    public PSEdenSpace getPsEdenSpace() { return psEdenSpace; }
    public void setPsEdenSpace(PSEdenSpace psEdenSpace) { this.psEdenSpace = psEdenSpace; }
    public PSOldGen getPsOldGen() { return psOldGen; }
    public void setPsOldGen(PSOldGen psOldGen) { this.psOldGen = psOldGen; }
    public PSSurvivorSpace getPsSurvivorSpace() { return psSurvivorSpace; }
    public void setPsSurvivorSpace(PSSurvivorSpace psSurvivorSpace) { this.psSurvivorSpace = psSurvivorSpace; }
}
