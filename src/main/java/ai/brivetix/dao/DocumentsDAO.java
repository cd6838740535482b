package ai.brivetix.dao;

import ai.brivetix.dto.Document;

import java.time.LocalDateTime;
import java.util.List;

/**
 * The lookups return null when nothing matches instead of throwing. The list methods return an
 * empty list rather than null.
 */
public interface DocumentsDAO {
    
    /** Return document_id if exact (sha256,size) exists; otherwise null. */
    Long findExistingByHashAndSize(String sha256, long sizeBytes);
    
    /** Return an existing document with same hash/size (any storage), or null. */
    Document findAnyByHashAndSize(String sha256, long sizeBytes);
    
    /** Insert a document row and return generated document_id. */
    Long insert(
        long conversationId,
        long messageId,
        String filename,
        String contentType,
        long sizeBytes,
        String sha256,
        String storageType,
        String docPath,
        LocalDateTime now,
        Integer createdBy          // nullable
    );
    
    /**
     * Rows come back in ascending document_id order.
     */
    List<Document> listByConversation(long conversationId);
    
    List<Document> listByMessage(long messageId);
    
    /** Check if a doc_path is still referenced by any document row. */
    boolean isDocPathStillReferenced(String docPath);
}
