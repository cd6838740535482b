package ai.brivetix.rag;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the structural boundaries and characteristics of a document.
 * This class provides metadata about the document's organization to guide
 * intelligent chunking decisions.
 */
public class DocumentStructure {
    /**
     * Boundaries are kept as given, neither sorted nor deduplicated, so a repeated position counts
     * twice in the totals.
     */
    private List<Integer> sentenceBoundaries;
    private List<Integer> paragraphBoundaries;
    private List<Integer> headerBoundaries;
    private ContentType contentType;

    // Structure statistics
    private int totalSentences;
    private int totalParagraphs;
    private int totalHeaders;
    private int averageSentenceLength;
    private int averageParagraphLength;

    /**
     * Creates an empty document structure.
     */
    public DocumentStructure() {
        // Content type stays UNKNOWN here until setContentType is called.
        this.sentenceBoundaries = new ArrayList<>();
        this.paragraphBoundaries = new ArrayList<>();
        this.headerBoundaries = new ArrayList<>();
        this.contentType = ContentType.UNKNOWN;
        this.totalSentences = 0;
        this.totalParagraphs = 0;
        this.totalHeaders = 0;
        this.averageSentenceLength = 0;
        this.averageParagraphLength = 0;
    }

    /**
     * Creates a document structure with the specified boundaries.
     *
     * @param sentenceBoundaries positions where sentences end
     * @param paragraphBoundaries positions where paragraphs end
     * @param headerBoundaries positions where headers end
     */
    public DocumentStructure(List<Integer> sentenceBoundaries,
                            List<Integer> paragraphBoundaries,
                            List<Integer> headerBoundaries) {
        // The caller's lists are kept by reference. Later changes the caller makes to them show up
        // here, but the counts only refresh when a setter or add method runs.
        this.sentenceBoundaries = sentenceBoundaries != null ? sentenceBoundaries : new ArrayList<>();
        this.paragraphBoundaries = paragraphBoundaries != null ? paragraphBoundaries : new ArrayList<>();
        this.headerBoundaries = headerBoundaries != null ? headerBoundaries : new ArrayList<>();

        // Must run before determineContentType, which reads the totals computed here.
        calculateStatistics();
        determineContentType();
    }

    /**
     * Gets the sentence boundary positions.
     *
     * @return list of character positions where sentences end
     */
    public List<Integer> getSentenceBoundaries() {
        return sentenceBoundaries;
    }

    /**
     * Sets the sentence boundary positions.
     *
     * @param sentenceBoundaries list of character positions where sentences end
     */
    public void setSentenceBoundaries(List<Integer> sentenceBoundaries) {
        // Must not be null: no empty-list fallback is applied here, so the size call in
        // calculateStatistics would fail. The counts are recomputed but the content type is not.
        this.sentenceBoundaries = sentenceBoundaries;
        calculateStatistics();
    }

    /**
     * Gets the paragraph boundary positions.
     *
     * @return list of character positions where paragraphs end
     */
    public List<Integer> getParagraphBoundaries() {
        return paragraphBoundaries;
    }

    /**
     * Sets the paragraph boundary positions.
     *
     * @param paragraphBoundaries list of character positions where paragraphs end
     */
    public void setParagraphBoundaries(List<Integer> paragraphBoundaries) {
        this.paragraphBoundaries = paragraphBoundaries;
        calculateStatistics();
    }

    /**
     * Gets the header boundary positions.
     *
     * @return list of character positions where headers end
     */
    public List<Integer> getHeaderBoundaries() {
        return headerBoundaries;
    }

    /**
     * Sets the header boundary positions.
     *
     * @param headerBoundaries list of character positions where headers end
     */
    public void setHeaderBoundaries(List<Integer> headerBoundaries) {
        this.headerBoundaries = headerBoundaries;
        calculateStatistics();
    }

    /**
     * Gets the detected content type.
     *
     * @return the content type classification
     */
    public ContentType getContentType() {
        return contentType;
    }

    /**
     * Sets the content type.
     *
     * @param contentType the content type classification
     */
    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    /**
     * Gets the total number of sentences.
     *
     * @return total sentence count
     */
    public int getTotalSentences() {
        return totalSentences;
    }

    /**
     * Gets the total number of paragraphs.
     *
     * @return total paragraph count
     */
    public int getTotalParagraphs() {
        return totalParagraphs;
    }

    /**
     * Gets the total number of headers.
     *
     * @return total header count
     */
    public int getTotalHeaders() {
        return totalHeaders;
    }

    /**
     * Gets the average sentence length in characters.
     *
     * @return average sentence length
     */
    public int getAverageSentenceLength() {
        return averageSentenceLength;
    }

    /**
     * Gets the average paragraph length in characters.
     *
     * @return average paragraph length
     */
    public int getAverageParagraphLength() {
        return averageParagraphLength;
    }

    /**
     * Adds a sentence boundary position.
     *
     * @param position the character position where a sentence ends
     */
    public void addSentenceBoundary(int position) {
        // Negative positions are dropped without notice. Zero is accepted.
        if (position >= 0) {
            sentenceBoundaries.add(position);
            calculateStatistics();
        }
    }

    /**
     * Adds a paragraph boundary position.
     *
     * @param position the character position where a paragraph ends
     */
    public void addParagraphBoundary(int position) {
        if (position >= 0) {
            paragraphBoundaries.add(position);
            calculateStatistics();
        }
    }

    /**
     * Adds a header boundary position.
     *
     * @param position the character position where a header ends
     */
    public void addHeaderBoundary(int position) {
        if (position >= 0) {
            headerBoundaries.add(position);
            calculateStatistics();
        }
    }

    /**
     * Calculates structure statistics based on current boundaries.
     */
    private void calculateStatistics() {
        // Totals are plain list sizes, duplicates included.
        totalSentences = sentenceBoundaries.size();
        totalParagraphs = paragraphBoundaries.size();
        totalHeaders = headerBoundaries.size();

        // Calculate averages (simplified for document-length metrics)
        if (totalSentences > 0) {
            // This would need document length to be meaningful
            averageSentenceLength = 100; // Placeholder
        }

        if (totalParagraphs > 0) {
            // This would need document length to be meaningful
            averageParagraphLength = 300; // Placeholder
        }
    }

    /**
     * Determines content type based on structural indicators.
     */
    private void determineContentType() {
        // Uses integer division. With 7 paragraphs, 7 / 3 = 2, so 3 or more headers mean
        // TECHNICAL. This rule is checked first and wins even when the narrative rule would also
        // match.
        if (totalHeaders > 0 && totalHeaders > totalParagraphs / 3) {
            // Many headers suggests technical content
            contentType = ContentType.TECHNICAL;
        } else if (totalSentences > 0 && totalParagraphs > 0 &&
                   totalSentences > totalParagraphs * 2) {
            // Many sentences per paragraph suggests narrative
            contentType = ContentType.NARRATIVE;
        } else if (totalHeaders > 0 && totalSentences > 0) {
            // Reached only when headers and sentences both exist but neither earlier rule fired.
            contentType = ContentType.MIXED;
        } else {
            contentType = ContentType.UNKNOWN;
        }
    }

    /**
     * Calculates the complexity score of the document structure.
     *
     * @return complexity score (higher = more complex)
     */
    public int getComplexityScore() {
        // Each part is capped: headers at 30 (6 or more), paragraphs at 20 (10 or more), sentences
        // at 20, and type adds up to 15, so the sum tops out at 85. Example: 2 headers, 4
        // paragraphs and 12 sentences classify as TECHNICAL and give 10 + 8 + 12 + 10 = 40.
        int score = 0;

        // Structural elements add complexity
        if (totalHeaders > 0) score += Math.min(totalHeaders * 5, 30);
        if (totalParagraphs > 0) score += Math.min(totalParagraphs * 2, 20);
        if (totalSentences > 0) score += Math.min(totalSentences, 20);

        // Content type adds complexity
        if (contentType == ContentType.MIXED) score += 15;
        else if (contentType == ContentType.TECHNICAL) score += 10;
        else if (contentType == ContentType.NARRATIVE) score += 5;

        // Cap at 100
        return Math.min(score, 100);
    }

    /**
     * Checks if the document has sufficient structure for intelligent chunking.
     *
     * @return true if the document has enough structure
     */
    public boolean hasSufficientStructure() {
        // A single boundary of any kind is enough.
        return totalSentences > 0 || totalParagraphs > 0 || totalHeaders > 0;
    }

    /**
     * Gets a summary of the document structure.
     *
     * @return formatted structure summary
     */
    public String getStructuralSummary() {
        return String.format(
            "DocumentStructure{sentences=%d, paragraphs=%d, headers=%d, type=%s, " +
            "complexity=%d, sufficient=%s}",
            totalSentences, totalParagraphs, totalHeaders, contentType,
            getComplexityScore(), hasSufficientStructure()
        );
    }

    @Override
    public String toString() {
        return getStructuralSummary();
    }
}
