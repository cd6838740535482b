/*
 * Holds the result lists sent back in an API response: file errors, repeating statements, time-gap
 * files and pattern entries. Each getter and setter hands over the stored list reference as is, so
 * a caller changing a returned list changes this response.
 */
package io.cyrizo.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Container object for Log Vitals.<br/>
 */
public class CyriZoAPIResponse {

    /**
     * List of files that have errors.
     */
    private List<FileError> fileErrors;

    /**
     * List of Statements that repeat within a log Stream.
     */
    private List<RepeatingStatement> repeatingStatements = new ArrayList<>();

    private List<TimeGapFile> timeGapFiles = new ArrayList<>();

    private List<MyPattern> myPatterns = new ArrayList<>();

    /**
     * Unlike the other three lists, fileErrors has no initializer, so this returns null until
     * setFileErrors is called.
     */
    public List<FileError> getFileErrors() {
        return fileErrors;
    }

    public void setFileErrors(List<FileError> fileErrors) {
        this.fileErrors = fileErrors;
    }

    public List<RepeatingStatement> getRepeatingStatements() {
        return repeatingStatements;
    }

    public void setRepeatingStatements(List<RepeatingStatement> repeatingStatements) {
        this.repeatingStatements = repeatingStatements;
    }

    public List<TimeGapFile> getTimeGapFiles() {
        return timeGapFiles;
    }

    public void setTimeGapFiles(List<TimeGapFile> timeGapFiles) {
        this.timeGapFiles = timeGapFiles;
    }

    public List<MyPattern> getMyPatterns() {
        return myPatterns;
    }

    public void setMyPatterns(List<MyPattern> myPatterns) {
        this.myPatterns = myPatterns;
    }
}
