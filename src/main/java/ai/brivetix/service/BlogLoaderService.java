/*
 * Loads knowledge files into an in-memory vector store for retrieval. startLoading checks up to
 * three candidate folders on a pooled thread and stops at the first one for which
 * loadBlogsFromFolder reports success. That method walks the folder tree, keeps files with known
 * extensions and runs processFileSafe for each on the same pool, waiting for all of them. Each
 * file is read as UTF-8 text, prefixed with its title, file name and most frequent words, embedded
 * through the adapter and stored with file metadata. Shared atomic counters and a volatile flag
 * track progress, and stopLoading and shutdown can both shut the pool down.
 */
package ai.brivetix.service;

import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.embedding.GeminiEmbeddingService;
import ai.brivetix.embedding.LangChain4jEmbeddingAdapter;
import ai.brivetix.vectordb.InMemoryVectorDBClient;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.output.Response;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Processes and loads documents from the buddy-knowledge folder
 * into the vector database for yCrash Buddy's RAG capabilities.
 */
public class BlogLoaderService {
    public static final Logger s_logger = LogManager.getLogger(BlogLoaderService.class);

    /**
     * Folder name resolved under each base directory in startLoading and also looked up as a
     * classpath resource name.
     */
    private static final String BRIVETIX_KNOWLEDGE_FOLDER = "buddy-knowledge";

    private final InMemoryVectorDBClient vectorDBClient;
    private final GeminiEmbeddingService embeddingService;
    private final LangChain4jEmbeddingAdapter embeddingAdapter;
    /**
     * One pool runs both startLoading's search task and the per-file tasks that
     * loadBlogsFromFolder submits from inside it.
     */
    private final ExecutorService executorService;

    // State tracking
    private volatile boolean isLoading = false;

    /**
     * Reset only by startLoading and incremented by processFileSafe, so a direct call to
     * loadBlogsFromFolder adds to earlier totals; the getters and LoadingStatus expose these live
     * objects, not snapshots.
     */
    private final AtomicInteger loadedDocuments = new AtomicInteger(0);
    private final AtomicInteger failedDocuments = new AtomicInteger(0);

    /**
     * The pool gets half the processors but at least two threads, e.g. 8 processors give 4 and 2
     * give 2. With two or more, startLoading's task can block in join while another thread runs
     * the per-file tasks it waits on.
     */
    public BlogLoaderService(YCrashBuddyConfig config, InMemoryVectorDBClient vectorDBClient, GeminiEmbeddingService embeddingService) {
        this.vectorDBClient = vectorDBClient;
        this.embeddingService = embeddingService;
        this.embeddingAdapter = new LangChain4jEmbeddingAdapter(embeddingService);

        // Create thread pool for async processing
        this.executorService = Executors.newFixedThreadPool(
                Math.max(2, Runtime.getRuntime().availableProcessors() / 2)
        );
    }

    // Adapter-based constructor
    public BlogLoaderService(YCrashBuddyConfig config, InMemoryVectorDBClient vectorDBClient, LangChain4jEmbeddingAdapter embeddingAdapter) {
        // processDocumentFile embeds only through embeddingAdapter; the other constructor wraps
        // its embedding service in one.
        this.vectorDBClient = vectorDBClient;
        this.embeddingAdapter = embeddingAdapter;
        this.embeddingService = null;

        // Create thread pool for async processing
        this.executorService = Executors.newFixedThreadPool(
                Math.max(2, Runtime.getRuntime().availableProcessors() / 2)
        );
    }

    /**
     * Load all blog documents from the specified folder
     * @param folderPath Path to the buddy-knowledge folder
     * @return true if at least one document was loaded
     */
    public boolean loadBlogsFromFolder(String folderPath) {

        try {
            // An invalid path string makes Paths.get throw, which the catch below turns into
            // false.
            Path path = Paths.get(folderPath);

            if (!Files.exists(path)) {
                s_logger.info("buddy-knowledge folder does not exist: " + folderPath);
                return false;
            }

            if (!Files.isDirectory(path)) {
                s_logger.info("buddy-knowledge folder path is not a directory: " + folderPath);
                return false;
            }

            // Get all document files in the folder
            List<Path> documentFiles = findDocumentFiles(path);

            if (documentFiles.isEmpty()) {
                s_logger.info("No document files found in folder: " + folderPath);
                return false;
            }

            s_logger.info("Found " + documentFiles.size() + " document files to process");

            // Process files in parallel
            List<CompletableFuture<Void>> futures = documentFiles.stream()
                    .map(file -> CompletableFuture.runAsync(() -> processFileSafe(file), executorService))
                    .collect(Collectors.toList());

            // Wait for all files to be processed
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            s_logger.info("Processing completed. Success=" + loadedDocuments.get() + ", Failed=" + failedDocuments.get());
            // True when any file has counted as loaded since the last counter reset, which may
            // include files from an earlier call; empty files and rejected embeddings also count,
            // since processDocumentFile returns normally for them.
            return loadedDocuments.get() > 0;

        } catch (Exception e) {
            // processFileSafe absorbs per-file exceptions, so errors here come from path handling,
            // the directory walk or task submission.
            s_logger.error("Error loading documents from buddy-knowledge folder: " + folderPath, e);
            return false;
        }
    }

    /**
     * Catches every exception so one bad file cannot fail the allOf wait; a file is counted as
     * loaded whenever processDocumentFile returns without throwing, even if it stored nothing.
     */
    private void processFileSafe(Path filePath) {
        try {
            processDocumentFile(filePath);
            loadedDocuments.incrementAndGet();
            s_logger.debug("Processed: " + filePath.getFileName());
        } catch (Exception e) {
            failedDocuments.incrementAndGet();
            s_logger.error("Failed to process document: " + filePath.getFileName(), e);
        }
    }

    /**
     * Find all document files in the folder
     */
    private List<Path> findDocumentFiles(Path folderPath) throws IOException {
        List<Path> documentFiles = new ArrayList<>();

        // Files.walk descends into subfolders, so nested files are loaded too; directories are
        // dropped by isRegularFile before the extension test.
        Files.walk(folderPath)
                .filter(Files::isRegularFile)
                .filter(this::isDocumentFile)
                .forEach(documentFiles::add);

        return documentFiles;
    }

    /**
     * Check if a file is a supported document file
     */
    private boolean isDocumentFile(Path filePath) {
        // Lower-casing makes the test case-insensitive, so Guide.MD passes; only the name is
        // checked, not the content format.
        String fileName = filePath.getFileName().toString().toLowerCase();
        return fileName.endsWith(".txt") ||
               fileName.endsWith(".md") ||
               fileName.endsWith(".html") ||
               fileName.endsWith(".htm") ||
               fileName.endsWith(".pdf") ||
               fileName.endsWith(".doc") ||
               fileName.endsWith(".docx");
    }

    /**
     * Process a single document file
     */
    private void processDocumentFile(Path filePath) throws IOException {
        // Both catch blocks rethrow a caught Exception under a throws IOException clause, which
        // compiles because the try body can throw no other checked exception; adding a call that
        // throws another checked type would break that.
        try {
            // Read file content
            String content = readFileContent(filePath);
            // Empty or whitespace-only files return normally and store nothing.
            if (content == null || content.trim().isEmpty()) {
                s_logger.info("Document file is empty: " + filePath.getFileName());
                return;
            }

            // Generate document ID
            String documentId = generateDocumentId(filePath);

            // Store document in vector database
            try {
                String processedContent = content;
                String title = extractTitle(filePath);
                String fileName = filePath.getFileName() != null ? filePath.getFileName().toString() : "unknown";
                String docKeywords = deriveKeywords(processedContent);

                // Prefix content with title, file name and tags before embedding
                String prefixedContent = "[title:" + (title != null ? title : fileName) + "] [file:" + fileName + "] " +
                        (docKeywords != null ? ("[tags:" + docKeywords + "] ") : "") + "\n" + processedContent;

                // For gc-tuning.md whose top words are heap and pause, the embedded text starts
                // with [title:gc-tuning] [file:gc-tuning.md] [tags:heap,pause] then a newline and
                // the content; without keywords the tags part is left out.
                Response<Embedding> embeddingResponse = embeddingAdapter.embed(prefixedContent);
                Embedding embedding = embeddingResponse.content();
                float[] embeddingArray = embedding.vector();

                // Only a null vector, an empty one or one with a NaN first component is rejected;
                // this path logs and returns normally, so processFileSafe still counts the file as
                // loaded.
                if (embeddingArray == null || embeddingArray.length == 0 || Float.isNaN(embeddingArray[0])) {
                    s_logger.error("Embedding invalid for document: " + documentId);
                    return;
                }

                // Create metadata and text segment
                Metadata docMetadata = Metadata.from("document_id", documentId)
                        .put("title", title)
                        .put("file", fileName)
                        .put("extension", getFileExtension(fileName))
                        .put("fileSize", java.nio.file.Files.size(filePath))
                        .put("lastModified", java.nio.file.Files.getLastModifiedTime(filePath).toMillis())
                        .put("tags", docKeywords);

                // The stored text is the same prefixed string that was embedded, so the prefix
                // also appears in retrieved segments.
                TextSegment textSegment = TextSegment.from(prefixedContent, docMetadata);

                // documentId carries the current time in milliseconds, so loading the same file
                // twice adds two entries with different IDs.
                vectorDBClient.addDocument(textSegment, embeddingArray);
                s_logger.info("Document stored in vector database: " + documentId + ", Content length: " + processedContent.length());

            } catch (Exception e) {
                s_logger.error("Failed to store document in vector database: " + documentId + ", due to " + ExceptionUtil.getDetails(e));
                throw e; // Re-throw to be caught by outer catch
            }

        } catch (Exception e) {
            s_logger.error("Error processing document file: " + filePath.getFileName() + ", due to " + ExceptionUtil.getDetails(e));
            throw e; // Re-throw to the caller
        }
    }

    /**
     * Read content from document file as UTF-8 text
     */
    private String readFileContent(Path filePath) throws IOException {
        try {
            // Every accepted extension, .pdf and .docx included, is decoded from its bytes as
            // UTF-8; malformed sequences become replacement characters instead of raising an
            // error.
            return new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
        } catch (IOException e) {
                s_logger.error("Error reading file: " + filePath.getFileName() + ", due to " + ExceptionUtil.getDetails(e));
            throw e;
        }
    }

    /**
     * Extract metadata from file
     */
    private String extractMetadata(Path filePath) {
        try {
            String fileName = filePath.getFileName().toString();
            String extension = getFileExtension(fileName);
            long fileSize = Files.size(filePath);
            long lastModified = Files.getLastModifiedTime(filePath).toMillis();

            return String.format("fileName=%s, extension=%s, size=%d, modified=%d",
                               fileName, extension, fileSize, lastModified);
        } catch (Exception e) {
                s_logger.error("Error extracting metadata from: " + filePath.getFileName() + ", due to " + ExceptionUtil.getDetails(e));
            return "metadata_extraction_failed";
        }
    }

    /**
     * Get file extension
     */
    private String getFileExtension(String fileName) {
        // The last dot counts, e.g. archive.tar.gz gives gz; a leading dot as in .env, or a
        // trailing dot as in name., gives an empty string.
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1) {
            return fileName.substring(lastDotIndex + 1);
        }
        return "";
    }

    /**
     * Generate document ID
     */
    private String generateDocumentId(Path filePath) {
        String fileName = filePath.getFileName().toString();
        // Only names that passed isDocumentFile reach here, so a dot exists; gc-tuning.md yields
        // blog_gc-tuning_ followed by the current milliseconds, and .md yields an empty base name.
        String baseName = fileName.substring(0, fileName.lastIndexOf('.'));
        long timestamp = System.currentTimeMillis();
        return "blog_" + baseName + "_" + timestamp;
    }

    /**
     * Get loading status
     */
    public LoadingStatus getLoadingStatus() {
        // The loading flag and timestamp are fixed now, but the counters are the live objects and
        // keep changing after the status is built.
        return new LoadingStatus(
            isLoading,
            loadedDocuments,
            failedDocuments
        );
    }

    /**
     * Check if loading is in progress
     */
    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Get loaded documents count
     */
    public AtomicInteger getLoadedDocuments() {
        return loadedDocuments;
    }

    /**
     * Get failed documents count
     */
    public AtomicInteger getFailedDocuments() {
        return failedDocuments;
    }

    /**
     * Start loading documents from folder
     * Will search in multiple locations until found
     */
    public void startLoading() {
        // Counters are reset before the task is submitted, so a status read right after this call
        // shows zero loaded and zero failed.
        if (isLoading) {
            s_logger.info("yCrash Buddy knowledge loading already in progress");
            return;
        }
        this.isLoading = true;
        this.loadedDocuments.set(0);
        this.failedDocuments.set(0);

        executorService.submit(() -> {
            try {
                // List of possible knowledge folder locations to try
                List<Path> candidates = new ArrayList<>();

                // Check FileUtil upload directory if configured
                String sysPropPath = FileUtil.getUploadDir();
                if (StringUtil.isValid(sysPropPath)) {
                    candidates.add(Paths.get(sysPropPath, BRIVETIX_KNOWLEDGE_FOLDER));
                }

                // Folder next to the code source location (jar or exploded classes)
                URL codeSource = BlogLoaderService.class.getProtectionDomain().getCodeSource().getLocation();
                if (codeSource != null) {
                    // For a jar at /app/lib/app.jar the candidate becomes
                    // /app/lib/buddy-knowledge; for exploded classes it is the folder beside the
                    // classes directory.
                    Path rootPath = Paths.get(codeSource.toURI()).getParent();
                    candidates.add(rootPath.resolve(BRIVETIX_KNOWLEDGE_FOLDER));
                }

                // Resources folder inside classpath
                URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource(BRIVETIX_KNOWLEDGE_FOLDER);
                // Only file: URLs are added; a resource packed inside a jar is skipped.
                if (resourceUrl != null && "file".equals(resourceUrl.getProtocol())) {
                    candidates.add(Paths.get(resourceUrl.toURI()));
                }

                // Try loading from each candidate location
                for (Path candidate : candidates) {
                    // The first candidate whose load succeeds ends the search; counters are not
                    // reset between candidates, so failures from earlier ones stay in the totals.
                    if (tryLoadBlogs(candidate)) {
                        s_logger.info("Successfully loaded document from: " + candidate);
                        return;
                    }
                }

                s_logger.info("buddy-knowledge folder not found in any expected location.");

            } catch (Exception e) {
                s_logger.error("Error during brivetix knowledge loading - " + ExceptionUtil.getDetails(e));
            } finally {
                // Clears the flag on every exit path of the task, including exceptions and the
                // early return.
                isLoading = false;
            }
        });
        s_logger.info("yCrash Buddy knowledge loading process started");
    }

    /**
     * Helper method to attempt loading from a specific path
     * @param path The path to attempt loading from
     * @return true if the load was successful and blogs were found
     */
    private boolean tryLoadBlogs(Path path) {
        // Only existence is checked here; loadBlogsFromFolder rejects a non-directory itself.
        if (path != null && Files.exists(path)) {
            return loadBlogsFromFolder(path.toAbsolutePath().toString());
        }
        return false;
    }

    /**
     * Stop loading process
     */
    public void stopLoading() {
        if (!isLoading) {
            return;
        }

        isLoading = false;
        // Running and queued tasks still finish, but the pool takes no new tasks, so this instance
        // cannot start another load afterward.
        executorService.shutdown();
        s_logger.info("Blog loading process stopped");
    }

    /**
     * Shutdown the service
     */
    public void shutdown() {
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
        s_logger.info("BlogLoaderService shutdown completed");
    }

    /**
     * Loading status information
     */
    public static class LoadingStatus {
        private final boolean loading;
        private final AtomicInteger loadedDocuments;
        private final AtomicInteger failedDocuments;
        private final long timestamp;

        public LoadingStatus(boolean loading, AtomicInteger loadedDocuments, AtomicInteger failedDocuments) {
            this.loading = loading;
            this.loadedDocuments = loadedDocuments;
            this.failedDocuments = failedDocuments;
            this.timestamp = System.currentTimeMillis();
        }

        public boolean isLoading() {
            return loading;
        }

        public AtomicInteger getLoadedDocuments() {
            return loadedDocuments;
        }

        public AtomicInteger getFailedDocuments() {
            return failedDocuments;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getTotalDocuments() {
            // Reads the two live counters separately, so during loading the sum can mix values
            // from different moments.
            return loadedDocuments.get() + failedDocuments.get();
        }
    }

    private String extractTitle(Path filePath) {
        String name = filePath.getFileName() != null ? filePath.getFileName().toString() : null;
        if (name == null) return null;
        // Strips only the last extension, e.g. notes.v2.md gives notes.v2; a name whose only dot
        // comes first, such as .md, is returned whole.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private String deriveKeywords(String content) {
        if (!StringUtil.isValid(content)) return null;
        // Tokens split on whitespace only, so punctuation stays attached and a word with a
        // trailing comma counts apart from the bare word.
        String[] raw = content.toLowerCase().split("\\s+");
        Set<String> stop = new HashSet<>(Arrays.asList("the","a","an","and","or","but","of","for","in","on","with","to","is","are","was","were","can","you","me","some","please","share","what","why","where","when","which","does","do"));
        Map<String,Integer> freq = new HashMap<>();
        for (String w: raw) {
            // Tokens of two characters or fewer and listed stop words are skipped before counting.
            if (w.length() <= 2 || stop.contains(w)) continue;
            // For Heap heap GC tuning heap the counts are heap 3 and tuning 1, gc being too short,
            // giving heap,tuning; equal counts keep HashMap order, so ties come out in no fixed
            // order, and if nothing survives the result is null.
            freq.put(w, freq.getOrDefault(w,0)+1);
        }
        // Six most frequent words, comma-separated
        return freq.entrySet().stream()
                   .sorted((a,b)->Integer.compare(b.getValue(), a.getValue()))
                   .limit(6)
                   .map(Map.Entry::getKey)
                   .reduce((a,b)->a+","+b)
                   .orElse(null);
    }
}
