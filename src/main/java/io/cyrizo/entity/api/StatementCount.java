/*
 * Holds a matched pattern or statement with its match count. Both constructors fill the same two
 * fields; they differ only in argument order.
 */
package io.cyrizo.entity.api;

/**
 * A statement or pattern of a log and how many times it matched.
 */
public class StatementCount
{
    private String matchingPattern;
    private int count;

    public StatementCount(int count, String statement)
    {
        this.count = count;
        this.matchingPattern = statement;
    }

    /**
     * Delegates with the arguments swapped, so ("x", 3) and (3, "x") build the same state.
     */
    public StatementCount(String pattern, int count)
    {
        this(count, pattern);
    }

    public String getMatchingPattern()
    {
        return matchingPattern;
    }

    public int getCount()
    {
        return count;
    }
}
