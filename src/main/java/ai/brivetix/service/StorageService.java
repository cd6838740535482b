package ai.brivetix.service;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pluggable storage abstraction for binary/doc payload persistence.
 */
public interface StorageService {

    /**
     * Immutable result of store. docPath is the value read and delete take back later.
     */
    final class StoredObject {
        public final String storageType;
        public final String docPath;
        public final String etag;
        public StoredObject(String storageType, String docPath, String etag) {
            this.storageType = storageType;
            this.docPath = docPath;
            this.etag = etag;
        }
    }

    /**
     * Store stream content under a logical object name and return storage metadata.
     */
    StoredObject store(InputStream content, long contentLength, String objectName, String contentType) throws IOException;

    /**
     * Read a previously stored object by document path/URI.
     */
    InputStream read(String docPath) throws IOException;

    /**
     * Delete an object by document path/URI.
     */
    boolean delete(String docPath) throws IOException;
}
