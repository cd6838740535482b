/*
 * Carries a GC event's calendar time, its GCTime and the name of the thread it affected. Each
 * constructor sets one listed combination of these and leaves the rest null, and setters can
 * change any of them later. The fields are protected, so subclasses and classes in the same
 * package read them directly.
 */
package com.renvalor.diamondgc.entity;

public class SimpleEvent
{
    protected GCEventCalendar gcEventWhen;
    protected GCTime gcTime;
    protected String affectedThread;
    
    /**
     * Every field stays null until a setter runs.
     */
    public SimpleEvent()
    { }
    
    public SimpleEvent(GCTime gcTime)
    {
        this.gcTime = gcTime;
    }
    
    public SimpleEvent(String affectedThread)
    {
        this.affectedThread = affectedThread;
    }
    
    /**
     * Here the thread name comes first, but in the three-argument constructor it comes last.
     */
    public SimpleEvent(String affectedThread, GCTime gcTime)
    {
        this.affectedThread = affectedThread;
        this.gcTime = gcTime;
    }
    
    public SimpleEvent(GCEventCalendar gcEventWhen, GCTime gcTime)
    {
        this.gcEventWhen = gcEventWhen;
        this.gcTime = gcTime;
    }
    
    public SimpleEvent(GCEventCalendar gcEventWhen, GCTime gcTime, String affectedThread)
    {
        this.gcEventWhen = gcEventWhen;
        this.gcTime = gcTime;
        this.affectedThread = affectedThread;
    }
    
    public GCEventCalendar getGcEventWhen()
    {
        return gcEventWhen;
    }

    public void setGcEventWhen(GCEventCalendar gcEventWhen)
    {
        this.gcEventWhen = gcEventWhen;
    }

    public GCTime getGCTime()
    {
        return gcTime;
    }

    public void setGCTime(GCTime gcTime)
    {
        this.gcTime = gcTime;
    }

    public String getAffectedThread()
    {
        return affectedThread;
    }

    public void setAffectedThread(String affectedThread)
    {
        this.affectedThread = affectedThread;
    }
    
}
