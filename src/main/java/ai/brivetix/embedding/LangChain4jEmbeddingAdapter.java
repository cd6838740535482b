package ai.brivetix.embedding;

import com.renvalor.util.ExceptionUtil;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that implements LangChain4j's EmbeddingModel interface using our
 * GeminiEmbeddingService. This bridges our current embedding implementation
 * with LangChain4j's EmbeddingStore.
 */
public class LangChain4jEmbeddingAdapter implements EmbeddingModel {

	/**
	 * GeminiEmbeddingService.embed handles its own failures, so the wrapped RuntimeException
	 * mainly covers conversion errors.
	 */
	private final GeminiEmbeddingService geminiEmbeddingService;

	public LangChain4jEmbeddingAdapter(GeminiEmbeddingService geminiEmbeddingService) {
		this.geminiEmbeddingService = geminiEmbeddingService;
	}

	@Override
	public Response<Embedding> embed(String text) {
		try {
			// Generate embedding using our Gemini service
			float[] embeddingArray = geminiEmbeddingService.embed(text);

			// Convert to LangChain4j Embedding
			Embedding embedding = Embedding.from(embeddingArray);

			return Response.from(embedding);

		} catch (Exception e) {
			throw new RuntimeException("Failed to generate embedding - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * A null list or a null segment throws inside the loop and is rethrown as RuntimeException.
	 * One failure aborts the whole batch. GeminiEmbeddingService.embedAll, by contrast, returns an
	 * empty list for null input.
	 */
	public Response<List<Embedding>> embedAll(List<TextSegment> textSegments) {
		try {
			List<Embedding> embeddings = new ArrayList<>();

			// Generate embeddings for each segment
			for (TextSegment segment : textSegments) {
				// Embeds segment text directly, so a null segment text yields a zero vector.
				float[] embeddingArray = geminiEmbeddingService.embed(segment.text());
				Embedding embedding = Embedding.from(embeddingArray);
				embeddings.add(embedding);
			}

			return Response.from(embeddings);

		} catch (Exception e) {
			throw new RuntimeException("Failed to generate embeddings for segments - "
					+ ExceptionUtil.getDetails(e));
		}
	}
}
