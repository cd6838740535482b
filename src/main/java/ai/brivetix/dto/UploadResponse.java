/*
 * Describes an uploaded file: id, name, size, metadata text, status and timestamp.
 */
package ai.brivetix.dto;

public class UploadResponse {
    public boolean success;
    public String message;
    public String documentId;
    public String fileName;
    public long fileSize;
    public String metadata;
    public long timestamp;
}
