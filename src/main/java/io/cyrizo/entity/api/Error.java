/*
 * Carries one error of the log analysis API response as a plain bean. It holds message text,
 * occurrence count, serious flag and stack trace, each with a getter and setter that do no checks.
 */
package io.cyrizo.entity.api;

import java.util.List;

/**
 * An error of the log analysis API response.
 */
public class Error
{
    private String error;
    private int count;
    private boolean serious;
    /**
     * Stays null until setStacktrace is called.
     */
    private List<String> stacktrace;

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public boolean isSerious()
    {
        return serious;
    }

    public void setSerious(boolean serious)
    {
        this.serious = serious;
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
