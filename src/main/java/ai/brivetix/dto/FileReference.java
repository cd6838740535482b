package ai.brivetix.dto;

import ai.brivetix.analysis.LogFileType;

/**
 * Plain holder with public fields and no checks: sizeBytes starts at 0 and object fields at null
 * until a caller fills them.
 */
public final class FileReference {
    public String provider;          // file provider
    public String provideFileId;     // provider's file id
    public String providerUri;       // provider's file URI
    public String httpUri;           // file content retrieve URL (when available)
    public String mime;
    public long sizeBytes;

    public String state;             // lifecycle state from provider
    public String filePath;          // Original file path
    public String sha256;            // content hash
    public String fileName;          // Original filename
    public String ycStorageType;     // storage type
    public LogFileType logType;
}
