package io.cyrizo;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.parser.ILogParser;
import io.cyrizo.parser.LogErrorFinder;
import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class LogStreamProcessorV3 {

    private static final int LINES_PER_BATCH = 50_000;
    private static final int QUEUE_CAPACITY = 8;            // bounded hand-off queue
    private static final int IO_BUFFER_SIZE = 64 * 1024;

    /**
     * Processes a log stream using line-based batching and parallel parsing.
     *
     * <p>This implementation reads lines sequentially from the input stream and
     * groups them into batches of at least {@code LINES_PER_BATCH} lines, cut only
     * where a new log statement starts, before submitting each batch to
     * a worker thread pool. Batches are parsed independently and merged back
     * into the shared {@link CyriZo} instance in the correct logical order.
     *
     * <p>The method is optimized for high-throughput ingestion by reducing
     * synchronization overhead and distributing CPU-heavy parsing work across
     * multiple threads, while keeping memory usage bounded and predictable.
     *
     * @param in raw input stream (may be plain text or gzip-compressed)
     * @param parserPrototype thread-unsafe parser prototype used for
     *                        per-batch parsing via {@code copy()}
     * @param mother shared result aggregator and metadata holder
     *
     * @throws IOException if the input stream cannot be read or decoded
     * @throws NullPointerException if any argument is {@code null}
     * @throws RuntimeException if a parsing batch fails
     */
    public static void process(InputStream in, ILogParser parserPrototype, CyriZo mother)
            throws IOException, InterruptedException {
        Objects.requireNonNull(in, "InputStream cannot be null");
        Objects.requireNonNull(parserPrototype, "Parser cannot be null");
        Objects.requireNonNull(mother, "CyriZo cannot be null");

        // The prototype is bound to mother before it is used for boundary checks and copied into
        // tasks.
        parserPrototype.setCyriZo(mother);
        // At least 6 workers, e.g. 16 processors give 13 and 8 processors give max(6, 5) = 6.
        int numWorkers = Math.max(6, Runtime.getRuntime().availableProcessors() - 3);
        // Example: 6 workers + 8 queued = 14 batches pending at most.
        int maxInFlight = numWorkers + QUEUE_CAPACITY;

        // When all workers are busy and the queue is full, the batch runs on the reading thread,
        // which pauses reading.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                numWorkers, numWorkers,
                0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(QUEUE_CAPACITY),
                new ThreadPoolExecutor.CallerRunsPolicy()
        );

        AtomicLong totalRawLines = new AtomicLong();
        Deque<Future<Result>> window = new ArrayDeque<>(maxInFlight + 1);

        Reader decoded = createDecodedReader(in);
        try (BufferedReader br = new BufferedReader(decoded, IO_BUFFER_SIZE)) {

            List<String> batch = new ArrayList<>(LINES_PER_BATCH + 128);
            long batchId = 0;

            // Init with lookahead
            String prev = null;
            String curr = br.readLine();
            // Lookahead is read only while curr exists; on an empty stream both are null and the
            // loop is skipped.
            String next = (curr == null) ? null : br.readLine();

            while (curr != null) {
                totalRawLines.incrementAndGet();
                batch.add(curr);

                // The minimum only allows a cut. If no valid boundary follows, the batch keeps
                // growing, up to the rest of the file.
                boolean reachedMin = batch.size() >= LINES_PER_BATCH;
                // Check boundary ONLY at the beginning of curr line: (prev -> curr), (curr -> next)
                boolean boundaryOK = false;
                // The last line never triggers a cut, so it always ends up in the residual batch.
                if (reachedMin && next != null) {
                    boolean startCurr = parserPrototype.isNewLogStatement(curr, prev);
                    boolean startNext = parserPrototype.isNewLogStatement(next, curr);
                    // Cuts after curr only if both curr and next begin a statement, so no
                    // multi-line statement is split across batches.
                    boundaryOK = startCurr && startNext;
                }

                if (boundaryOK) {
                    // Merging before submitting keeps the window at or below maxInFlight.
                    if (window.size() >= maxInFlight) { mergeOldestInOrder(window, mother); }
                    window.addLast(submitBatch(pool, parserPrototype, mother, batchId++, batch));
                    batch = new ArrayList<>(LINES_PER_BATCH + 128);
                }

                // advance lookahead window
                prev = curr;
                curr = next;
                next = (curr == null) ? null : br.readLine();
            }

            // Residual final partial batch (may end exactly at file end)
            if (!batch.isEmpty()) {
                if (window.size() >= maxInFlight) { mergeOldestInOrder(window, mother); }
                window.addLast(submitBatch(pool, parserPrototype, mother, batchId++, batch));
            }

            // Reading is complete here, so the count is final.
            mother.setTotalRawLines(totalRawLines.get());

            // Drain
            while (!window.isEmpty()) {
                // Merges the remaining batches oldest first, keeping file order.
                mergeOldestInOrder(window, mother);
            }
        } catch (IOException | RuntimeException e) {
            // On failure, queued and running batches are cancelled before the exception
            // propagates.
            pool.shutdownNow();
            throw e;
        }finally {
            // Runs even after a failure, so timing, durations and error checks reflect whatever
            // was merged.
            mother.getTimeMachine().printTime();
            mother.getTableViewLogAnalytics().finalizeDuration();
            mother.getTextViewLogAnalytics().finalizeDuration();
            // The final error checks run after the durations are finalized.
            LogErrorFinder.finalCheck(mother.getTableViewLogAnalytics().getTopErrorAnalytics(),mother.getTimeMachine());
            LogErrorFinder.finalCheck(mother.getTextViewLogAnalytics().getTopErrorAnalytics(),mother.getTimeMachine());
            pool.shutdown();
            try {
                // Await termination, forcing shutdown after 200 seconds
                if (!pool.awaitTermination(200, TimeUnit.SECONDS)) {
                    pool.shutdownNow();
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static Future<Result> submitBatch(ThreadPoolExecutor pool, ILogParser parserPrototype,
                                              CyriZo motherPrototype, long batchId, List<String> lines) {
        return pool.submit(() -> {
            CyriZo local = new CyriZo();
            local.setCyriZoView(motherPrototype.getCyriZoView());
            local.getMetaData().setLogFileName(motherPrototype.getMetaData().getLogFileName());
            local.setLogDictionary(motherPrototype.getLogDictionary());

            ILogParser parser = parserPrototype.copy();   // ensure per-job parser copy
            parser.init(lines, local);
            parser.parse();
            return new Result(batchId, local);
        });
    }

    /**
     * Pairs a batch id with that batch's parsed result.
     */
    private static final class Result { final long id; final CyriZo local; Result(long id, CyriZo local){this.id=id;this.local=local;} }

    /**
     * Removes the head future, waits for it and merges it into mother. Failures and interrupts
     * become RuntimeException; an interrupt also restores the flag.
     */
    private static void mergeOldestInOrder(Deque<Future<Result>> window, CyriZo mother) {
        Future<Result> f = window.removeFirst();
        try {
            Result r = f.get();   // wait for this specific job
            mother.merge(r.local);
        } catch (ExecutionException ee) {
            throw new RuntimeException("Batch parsing failed", ee.getCause());
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while merging batch", ie);
        }
    }

    private static Reader createDecodedReader(InputStream original) throws IOException {
        // --- 1) Detect gzip (needs only 2 bytes) ---
        PushbackInputStream sniff2 = new PushbackInputStream(original, 2);
        byte[] sig2 = new byte[2];
        int n2 = sniff2.read(sig2);
        // read returns -1 on an empty stream; the n2 > 0 check keeps unread from getting a
        // negative length.
        if (n2 > 0) sniff2.unread(sig2, 0, n2);

        boolean isGzip = n2 >= 2 && (sig2[0] & 0xFF) == 0x1F && (sig2[1] & 0xFF) == 0x8B;

        // --- 2) Build gunzipped stream if needed ---
        InputStream maybeDecompressed;
        if (isGzip) {
            maybeDecompressed = new GZIPInputStream(sniff2, 64 * 1024);
        } else {
            maybeDecompressed = sniff2; // continue using raw stream
        }

        // --- 3) Now sniff BOM at the decoded level (needs up to 4 bytes) ---
        PushbackInputStream sniff4 = new PushbackInputStream(maybeDecompressed, 4);
        // The BOM is checked after decompression, so a BOM inside a gzipped payload is still
        // found.
        Charset cs = detectCharset(sniff4);

        // --- 4) Wrap once ---
        return new InputStreamReader(sniff4, cs);
    }

    private static Charset detectCharset(PushbackInputStream in) throws IOException {
        byte[] bom = new byte[4];
        // On an empty stream n is -1; no branch matches, nothing is pushed back, and UTF-8 is
        // used.
        int n = in.read(bom, 0, bom.length);
        Charset cs;
        int consumed = 0;

        if (n >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
            cs = StandardCharsets.UTF_8; consumed = 3;          // UTF-8 BOM
        } else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
            cs = StandardCharsets.UTF_16BE; consumed = 2;       // UTF-16 BE BOM
        } else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
            cs = StandardCharsets.UTF_16LE; consumed = 2;       // UTF-16 LE BOM
        } else {
            cs = StandardCharsets.UTF_8;                         // default
        }

        // Put back the non-BOM bytes
        int unread = n - consumed;
        // Example: n = 4 with a UTF-8 BOM gives consumed 3, so the byte at index 3 is pushed back.
        if (unread > 0) in.unread(bom, consumed, unread);
        return cs;
    }
}
