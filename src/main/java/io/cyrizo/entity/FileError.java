/*
 * Pairs a log file's name with the ErrorCount entries found in it. The list is stored and returned
 * as passed, without a copy.
 */
package io.cyrizo.entity;

import java.util.List;

/**
 * The errors found in one log file.
 */
public class FileError
{
    private String fileName;
    private List<ErrorCount> errorCount;

    public FileError(String fileName, List<ErrorCount> errorCount)
    {
        this.fileName = fileName;
        this.errorCount = errorCount;
    }

    public String getFileName()
    {
        return fileName;
    }

    public List<ErrorCount> getErrorCount()
    {
        return errorCount;
    }
}
