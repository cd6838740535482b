/*
 * Pairs a log file's name with its repeating statements, each one reusing ErrorCount for its text
 * and count. The list passed in is kept as is.
 */
package io.cyrizo.entity;

import java.util.List;

/**
 * The statements that repeat in one log file, with their counts.
 */
public class RepeatingStatement
{
    private String fileName;
    private List<ErrorCount> statements;

    public RepeatingStatement(String fileName, List<ErrorCount> statements)
    {
        this.fileName = fileName;
        this.statements = statements;
    }

    public String getFileName()
    {
        return fileName;
    }

    public List<ErrorCount> getStatements()
    {
        return statements;
    }
}
