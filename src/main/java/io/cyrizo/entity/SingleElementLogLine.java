/*
 * Wraps the text of a log line that was not split, optionally with a timestamp, and registers the
 * line with the processed-line counter of CyriZo.
 */
package io.cyrizo.entity;

import java.time.LocalDateTime;

/**
 * A log line kept whole (list view), when the log could not be split into columns.
 */
public class SingleElementLogLine extends LogLine
{
    private final String content;

    public SingleElementLogLine(final String content)
    {
        this.content = content;
    }

    public SingleElementLogLine(final String content, final LocalDateTime timeStamp)
    {
        this(content);
        setTimeStamp(timeStamp);
    }

    public String getContent()
    {
        return content;
    }

    /**
     * Counts this line as processed.
     *
     * @return the number of lines that were processed
     */
    public int incProcessedLines(final CyriZo cyriZo)
    {
        // This line's id is the counter's value after the increment. The fixed return of 1 is this
        // one line's share of the processed total.
        super.llId = cyriZo.incProcessedLineCount();
        return 1;
    }

    @Override
    public String toString()
    {
        return content;
    }
}
