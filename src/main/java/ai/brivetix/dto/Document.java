/*
 * Carries one stored upload as public fields that the code reads and writes directly. The three
 * getters return the same values as the fields docPath, sha256 and storageType.
 */
package ai.brivetix.dto;

import java.time.LocalDateTime;

/**
 * A row of the documents table: a file uploaded in a conversation and where it is stored.
 */
public class Document {
    public long id;
    public long conversationId;
    public long messageId;
    public String filename;
    public String contentType;
    public long sizeBytes;
    public String sha256;
    public String storageType;
    public String docPath;
    public LocalDateTime createdAt;
    /**
     * Boxed so that it can hold null, unlike the primitive id fields, which default to 0.
     */
    public Integer createdBy;

    public String getDocPath() {
        return docPath;
    }

    public String getSha256() {
        return sha256;
    }

    public String getStorageType() {
        return storageType;
    }
}
