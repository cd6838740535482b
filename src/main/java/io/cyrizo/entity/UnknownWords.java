/*
 * Collects the unclassified words of a log line in two parallel lists, so each word sits at the
 * same index as the delimiter recorded with it.
 */
package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Words of a log line not yet classified while detecting dynamic delimiters, with the delimiter of each.
 */
public class UnknownWords
{
    private List<String> words = new ArrayList<>();
    private List<DynamicDelimiter> delimiters = new ArrayList<>();

    public void increment(final DynamicDelimiter delimiter, final String word)
    {
        // Both lists grow together, which keeps index i in each pointing to the same word.
        // getCount reads the size of words alone.
        delimiters.add(delimiter);
        words.add(word);
    }

    public int getCount()
    {
        return words.size();
    }

    public List<String> getWords()
    {
        return words;
    }

    public List<DynamicDelimiter> getDelimiters()
    {
        return delimiters;
    }

    public String lastWord()
    {
        // Returns null instead of throwing when nothing has been collected; lastDelimiter does the
        // same.
        return words.isEmpty() ? null : words.get(words.size() - 1);
    }

    public DynamicDelimiter lastDelimiter()
    {
        return delimiters.isEmpty() ? null : delimiters.get(delimiters.size() - 1);
    }

    /** Starts new lists, so lists handed out before stay as they were. */
    public void clear()
    {
        words = new ArrayList<>();
        delimiters = new ArrayList<>();
    }
}
