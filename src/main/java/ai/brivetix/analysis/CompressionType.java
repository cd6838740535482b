package ai.brivetix.analysis;

/**
 * Enum representing supported compression types for file analysis.
 */
public enum CompressionType {
    /**
     * Only ZIP, GZIP and SEVEN_Z carry MIME types. The others use bare names, and NONE's empty
     * string is shown as "none" by toString.
     */
    NONE(""),
    ZIP("application/zip"),
    GZIP("application/gzip"),
    SEVEN_Z("application/x-7z-compressed"),
    XZ("xz"),
    Z("z"),
    LZMA("lzma"),
    DEFLATE("deflate"),
    SZ("sz"),
    LZ4("lz4"),
    ZSTD("zstd"),
    BZ2("bz2"),
    TGZ("tgz"),
    TAR("tar"),
    TAR_GZ("tar.gz");

    private final String contentEncoding;

    CompressionType(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * Gets the content encoding string.
     * 
     * @return the content encoding string
     */
    public String getContentEncoding() {
        return contentEncoding;
    }
    
    /**
     * Checks if this compression type is compressed.
     * 
     * @return true if compressed, false for NONE
     */
    public boolean isCompressed() {
        // This is true for every constant except NONE, including TAR, which is an archive format
        // without compression.
        return this != NONE;
    }
    
    @Override
    public String toString() {
        return this.contentEncoding.isEmpty() ? "none" : this.contentEncoding;
    }
}
