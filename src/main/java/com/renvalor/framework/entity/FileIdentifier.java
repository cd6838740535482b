/*
 * No setters exist, so the three values stay as constructed; the content list is kept as passed
 * in, not copied, and whichever of path or content the read mode did not fill is left as the
 * caller passed it.
 */
package com.renvalor.framework.entity;

import java.util.List;

/**
 * A payload read from a request: the file it was written to (WRITE_TO_DISK) or its lines
 * (READ_TO_MEMORY), and the name the client gave it.
 */
public class FileIdentifier {
    private String path;
    private String fileName;
    private List<String> content;

    public FileIdentifier(String path, String fileName, List<String> content) {
        this.path = path;
        this.fileName = fileName;
        this.content = content;
    }

    public String getPath() { return path; }
    public String getFileName() { return fileName; }
    public List<String> getContent() { return content; }
}
