/*
 * Holds one tip as a problem text, a solution text and a flag, all set only through the two
 * constructors; with no setters, whatever a constructor leaves unset keeps its default.
 */
package com.renvalor.common.entity;

/**
 * A tuning tip: the problem seen and its solution. The boolean form marks a tip whose statement
 * already carries the whole advice (no separate solution).
 */
public class Recommendation {
    private String problemStatement;
    private String solution;
    private boolean selfContained;

    /**
     * selfContained stays false for tips built with an explicit solution.
     */
    public Recommendation(String problemStatement, String solution) {
        this.problemStatement = problemStatement;
        this.solution = solution;
    }

    /**
     * solution stays null here, so getSolution returns null for tips built this way.
     */
    public Recommendation(String problemStatement, boolean selfContained) {
        this.problemStatement = problemStatement;
        this.selfContained = selfContained;
    }

    public String getProblemStatement() { return problemStatement; }
    public String getSolution() { return solution; }
    public boolean isSelfContained() { return selfContained; }
}
