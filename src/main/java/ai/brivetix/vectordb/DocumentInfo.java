/*
 * Holds one stored text chunk as a read-only record: its document id, text, a metadata string, its
 * chunk position, a JVM-content flag and the score it matched with. It can be built from explicit
 * values or from a LangChain4j TextSegment plus a score. In the second case the fields come from
 * fixed metadata keys, and the two typed fields are parsed from strings with fallbacks.
 */
package ai.brivetix.vectordb;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.segment.TextSegment;

/**
 * Data class for document information
 */
public class DocumentInfo {
    private final String documentId;
    private final String content;
    private final String metadata;
    private final int chunkIndex;
    private final boolean hasJvmContent;
    private final double similarityScore;

    public DocumentInfo(String documentId, String content, String metadata, int chunkIndex, boolean hasJvmContent, double similarityScore) {
        this.documentId = documentId;
        this.content = content;
        this.metadata = metadata;
        this.chunkIndex = chunkIndex;
        this.hasJvmContent = hasJvmContent;
        this.similarityScore = similarityScore;
    }

    /**
     * The score is taken as given, while every other field is looked up by key in the segment's
     * metadata. A segment lacking chunkIndex or hasJvmContent still builds, getting 0 and false.
     */
    public DocumentInfo(TextSegment textSegment, double similarityScore) {
        this.documentId = textSegment.metadata().getString("documentId");
        this.content = textSegment.text();
        this.metadata = textSegment.metadata().getString("metadata");
        this.chunkIndex = getMetadataValueOrDefault(textSegment.metadata(), "chunkIndex", "0");
        this.hasJvmContent = getBooleanMetadataValueOrDefault(textSegment.metadata(), "hasJvmContent", "false");
        this.similarityScore = similarityScore;
    }

    /**
     * A missing key (null) parses the default instead. A non-numeric value such as "two" makes
     * parseInt throw NumberFormatException, which also falls back, so "3" gives 3 while absent or
     * "two" give 0. The default must itself be a parseable integer, since the catch parses it
     * again outside any handler.
     */
    private int getMetadataValueOrDefault(Metadata metadata, String key, String defaultValue) {
        try {
            String value = metadata.getString(key);
            return value != null ? Integer.parseInt(value) : Integer.parseInt(defaultValue);
        } catch (NumberFormatException e) {
            return Integer.parseInt(defaultValue);
        }
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so "TRUE" gives true
     * while "yes" or "1" give false without reaching the catch. Unlike the int helper, this catch
     * takes any Exception raised by the metadata lookup.
     */
    private boolean getBooleanMetadataValueOrDefault(Metadata metadata, String key, String defaultValue) {
        try {
            String value = metadata.getString(key);
            return value != null ? Boolean.parseBoolean(value) : Boolean.parseBoolean(defaultValue);
        } catch (Exception e) {
            return Boolean.parseBoolean(defaultValue);
        }
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getContent() {
        return content;
    }

    public String getMetadata() {
        return metadata;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public boolean hasJvmContent() {
        return hasJvmContent;
    }

    public double getSimilarityScore() {
        return similarityScore;
    }

    @Override
    public String toString() {
        // Content and the metadata string are left out of the text, and the score prints to three
        // decimals, e.g. 0.8766 as 0.877.
        return String.format("DocumentInfo{documentId='%s', chunkIndex=%d, hasJvmContent=%s, similarityScore=%.3f}",
                documentId, chunkIndex, hasJvmContent, similarityScore);
    }
}
