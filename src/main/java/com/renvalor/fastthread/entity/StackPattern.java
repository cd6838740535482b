/*
 * Holds a named stack pattern: a name plus the stack lines to search for, both set by the
 * constructor and returned by the getters.
 */
package com.renvalor.fastthread.entity;

import java.util.List;

public class StackPattern {
    private String name;
    private List<String> searchStackLines;

    public StackPattern(String name, List<String> searchStackLines) {
        this.name = name;
        this.searchStackLines = searchStackLines;
    }

    public String getName() {
        return name;
    }

    public List<String> getSearchStackLines() {
        return searchStackLines;
    }
}
