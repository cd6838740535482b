/*
 * Holds one thread's state as plain values: its names and ids, whether it is alive or blocked, the
 * lock it waits on, the locks it holds, the threads it blocks, and its stack frames. Only getters
 * and toString are declared, with no setters or constructor, so each field keeps its Java default
 * (null, 0 or false) unless it is assigned outside this class.
 */
package com.renvalor.fastthread.entity;

import java.util.List;

public class DotNetThread {
    private String ThreadName;
    /**
     * Being a primitive, an unassigned id reads as 0 rather than null.
     */
    private int ManagedThreadId;
    private String OSThreadId;
    private String ThreadType;
    private boolean IsAlive;
    private List<String> StackTrace;
    private boolean IsBlocked;
    private String WaitingOnLock;
    private String WaitingOnObjectType;
    private List<String> ThreadsBlockedByThis;
    private List<String> HoldingLocks;

    public String getThreadName() {
        return ThreadName;
    }

    public int getManagedThreadId() {
        return ManagedThreadId;
    }

    public String getOSThreadId() {
        return OSThreadId;
    }

    public String getThreadType() {
        return ThreadType;
    }

    public boolean isAlive() {
        return IsAlive;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes to it show up in this
     * object; it is null if never assigned.
     */
    public List<String> getStackTrace() {
        return StackTrace;
    }

    public boolean isBlocked() {
        return IsBlocked;
    }

    public String getWaitingOnLock() {
        return WaitingOnLock;
    }

    public String getWaitingOnObjectType() {
        return WaitingOnObjectType;
    }

    public List<String> getThreadsBlockedByThis() {
        return ThreadsBlockedByThis;
    }

    public List<String> getHoldingLocks() {
        return HoldingLocks;
    }

    @Override
    public String toString() {
        // The text leaves out StackTrace and WaitingOnObjectType, so printing a thread never shows
        // its frames.
        return "DotNetThread{" +
                "ThreadName='" + ThreadName + '\'' +
                ", ManagedThreadId=" + ManagedThreadId +
                ", OSThreadId='" + OSThreadId + '\'' +
                ", ThreadType='" + ThreadType + '\'' +
                ", IsAlive=" + IsAlive +
                ", IsBlocked=" + IsBlocked +
                ", WaitingOnLock='" + WaitingOnLock + '\'' +
                ", ThreadsBlockedByThis=" + ThreadsBlockedByThis +
                ", HoldingLocks=" + HoldingLocks +
                '}';
    }
}
