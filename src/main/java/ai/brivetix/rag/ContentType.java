package ai.brivetix.rag;

/**
 * Enum representing different types of document content.
 * Used for analyzing and categorizing document structure.
 */
public enum ContentType {
    /**
     * Technical content with a structured format.
     */
    TECHNICAL("Technical content with structured format"),

    /**
     * Narrative content with flowing text.
     */
    NARRATIVE("Narrative content with flowing text"),

    /**
     * Mixed content combining technical and narrative elements.
     */
    MIXED("Mixed technical and narrative content"),

    /**
     * Unknown or unclassifiable content type.
     * Used when content cannot be reliably categorized.
     */
    UNKNOWN("Unknown or unclassifiable content");

    private final String description;

    ContentType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Determines if this content type suggests technical content.
     *
     * @return true if this is technical or mixed content
     */
    public boolean isTechnical() {
        // MIXED counts as both technical and narrative, so isTechnical and isNarrative can both be
        // true for the same value.
        return this == TECHNICAL || this == MIXED;
    }

    /**
     * Determines if this content type suggests narrative content.
     *
     * @return true if this is narrative or mixed content
     */
    public boolean isNarrative() {
        return this == NARRATIVE || this == MIXED;
    }

    /**
     * Checks if this is mixed content.
     *
     * @return true if this is mixed content
     */
    public boolean isMixed() {
        return this == MIXED;
    }

    /**
     * Checks if this content type is a known classification.
     *
     * @return true unless this is unknown content
     */
    public boolean isKnown() {
        // UNKNOWN is the only value that reports false. DocumentStructure starts with it and falls
        // back to it when no rule matches.
        return this != UNKNOWN;
    }

    @Override
    public String toString() {
        // Joins name and description, e.g. "MIXED (Mixed technical and narrative content)". Use
        // name() when a stable key is needed.
        return this.name() + " (" + description + ")";
    }
}
