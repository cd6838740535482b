/*
 * Reports an ingestion result listing the documents involved, with status and timestamp.
 */
package ai.brivetix.dto;

import ai.brivetix.vectordb.DocumentInfo;

import java.util.List;

public class IngestResponse {
    public boolean success;
    public String message;
    public List<DocumentInfo> documents;
    public long timestamp;
}
