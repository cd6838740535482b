/*
 * Keeps only the lock string of each held monitor entry.
 */
package com.renvalor.fastthread.entity.jolokia;

/**
 * A monitor held by a Jolokia thread.
 */
public class LockedMonitor {
    private String lock;

    public String getLock() {
        return lock;
    }
}
