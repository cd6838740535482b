/*
 * Holds one error text with its occurrence count, a serious flag and an optional stack trace.
 * Every instance takes its id from a counter shared by all instances.
 */
package io.cyrizo.entity;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One error of a log file and how often it occurred; stored in ls-api-response.json.
 */
public class ErrorCount
{
    /**
     * Shared by every instance in the JVM. incrementAndGet makes the first id 1 and keeps ids
     * distinct under concurrent construction, but setId can later overwrite any of them.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** Given at creation so a stored error can be picked again by its id. */
    private int id;
    private String error;
    private int count;
    private boolean serious;
    /**
     * The constructor leaves this null, and it stays null until setStacktrace is called.
     */
    private List<String> stacktrace;

    public ErrorCount(String error, int count, boolean serious)
    {
        this.id = NEXT_ID.incrementAndGet();
        this.error = error;
        this.count = count;
        this.serious = serious;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getError()
    {
        return error;
    }

    public int getCount()
    {
        return count;
    }

    public boolean isSerious()
    {
        return serious;
    }

    public List<String> getStacktrace()
    {
        return stacktrace;
    }

    public void setStacktrace(List<String> stacktrace)
    {
        this.stacktrace = stacktrace;
    }
}
