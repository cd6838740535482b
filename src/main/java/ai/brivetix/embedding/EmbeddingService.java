package ai.brivetix.embedding;

import dev.langchain4j.data.segment.TextSegment;

import java.util.List;

/**
 * Interface defining the contract for text embedding services. This abstraction separates domain logic
 * from provider-specific embedding implementations.
 *
 */
public interface EmbeddingService {

	/**
	 * Vectors are plain float arrays, so callers compare their length against
	 * getEmbeddingDimension.
	 */
	float[] embed(TextSegment textSegment);

	float[] embed(String text);

	List<float[]> embedAll(List<TextSegment> textSegments);

	int getEmbeddingDimension();

	boolean isHealthy();

}
