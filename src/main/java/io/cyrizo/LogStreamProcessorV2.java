package io.cyrizo;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.parser.ILogParser;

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

/**
 * <p>
 * This class is for creating producer consumer pattern usage for large log file.
 * In case there is a need to process large file this class will create a copy of the parser prototype for each batch
 * and will start number of threads with same amount consumers.
 * </p>
 * <p>
 * Consumers and producer will share one Task Queue of ThreadPoolExecutor.
 * In case full capacity, producer will be slowed, we give a flexibility for the threads and avoid OOM.
 * </p>
 * <p>
 * <b>Producer</b>
 * </p>
 * <ol>
 *     <li>
 *         Read the stream on the calling thread; if reach the number of lines declared in {@linkplain #LINES_PER_BATCH} submit the list for task
 *     </li>
 *     <li>Create new list and move to the next rows</li>
 *     <li>
 *         If it was last file remaining string with size which less than {@linkplain #LINES_PER_BATCH}
 *         submit it also
 *     </li>
 * </ol>
 * <p>
 * <b>Consumer</b>
 * </p>
 * <ol>
 *     <li>Read the list of strings from the queue</li>
 *     <li>Create parser and initialize it with list of strings</li>
 *     <li>Parse with the parser</li>
 *     <li>Merge the results with main aggregator {@linkplain CyriZo} instance</li>
 * </ol>
 */
public final class LogStreamProcessorV2 {

    private static final int LINES_PER_BATCH = 10_000;
    private static final int NUM_WORKERS = 4;
    /**
     * Tasks waiting behind the four running ones. Once eight are queued, the next submit runs on
     * the reading thread.
     */
    private static final int QUEUE_CAPACITY = 8;
    private static final int IO_BUFFER_SIZE = 64 * 1024;

    // Maximum number of submitted batches kept before the oldest one is merged
    private static final int MAX_IN_FLIGHT = NUM_WORKERS * (1 + QUEUE_CAPACITY / NUM_WORKERS);

    private LogStreamProcessorV2() {
    }

    public static void process(InputStream in,
                               ILogParser parserPrototype,
                               CyriZo mother)
            throws IOException, InterruptedException {

        Objects.requireNonNull(in, "InputStream cannot be null");
        Objects.requireNonNull(parserPrototype, "Parser cannot be null");
        Objects.requireNonNull(mother, "CyriZo cannot be null");

        // Core and maximum sizes are equal, so the keep-alive never applies. CallerRunsPolicy
        // parses a rejected batch on the reading thread, which pauses reading until it finishes.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                NUM_WORKERS, NUM_WORKERS,
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(QUEUE_CAPACITY),
                new ThreadPoolExecutor.CallerRunsPolicy()     // throttle reading
        );
        try {

        // With 4 workers and capacity 8, MAX_IN_FLIGHT is 4 * (1 + 8 / 4) = 12. Right after a
        // submit the window can hold 13 before the oldest is merged, hence the +1 capacity.
        Deque<Future<Result>> window = new ArrayDeque<>(MAX_IN_FLIGHT + 1);
        // Only the reading thread touches this counter.
        AtomicLong totalRawLines = new AtomicLong(0);

        Reader decoded = createDecodedReader(in);
        try (BufferedReader br = new BufferedReader(decoded, IO_BUFFER_SIZE)) {
            List<String> batch = new ArrayList<>(LINES_PER_BATCH + 128);
            String line;
            // Ids follow submission order and appear only in log output.
            long batchId = 0;

            while ((line = br.readLine()) != null) {
                totalRawLines.incrementAndGet();
                batch.add(line);
                if (batch.size() >= LINES_PER_BATCH) {
                    final long currentId = batchId++;
                    window.addLast(submitBatch(pool, parserPrototype, mother, currentId, batch));
                    // The submitted task keeps a reference to the old list, so a new one is
                    // needed.
                    batch = new ArrayList<>(LINES_PER_BATCH + 128);

                    // after submit, enforce backpressure
                    if (window.size() > MAX_IN_FLIGHT) {
                        // Blocks until the oldest batch finishes, so results reach mother in
                        // submission order whatever order tasks complete in.
                        mergeOldestInOrder(window, mother);
                    }
                }
            }

            if (!batch.isEmpty()) {
                final long currentId = batchId++;
                window.addLast(submitBatch(pool,parserPrototype, mother, currentId, batch));
            }
        }

        // set metadata
        mother.setTotalRawLines(totalRawLines.get());

        // drain remaining in order
        while (!window.isEmpty()) {
            // Every merge into mother happens on the calling thread, one at a time.
            mergeOldestInOrder(window, mother);
        }

        } finally {
            // Runs after every future has been merged, or when reading or a batch fails, so the
            // worker threads always exit.
            pool.shutdown();
        }
        pool.awaitTermination(30, TimeUnit.SECONDS);
    }

    /**
     * Creates a new task and submits it to the pool.
     * The task initializes a new {@link CyriZo} instance for local parsing result
     * and parses the lines with a copy of the parser prototype.
     * @param pool pool of the threads to submit
     * @param parserPrototype loader of the parser with a common information
     * @param motherPrototype cyriZo main results of the parsers
     * @param batchId id of the current batch
     * @param lines list of the lines needs to be parsed
     * @return future holding the batch id and its local parsing result
     */
    private static Future<Result> submitBatch(ThreadPoolExecutor pool,
                                              ILogParser parserPrototype,
                                              CyriZo motherPrototype,
                                              long batchId,
                                              List<String> lines) {
        System.out.println("Job submitted to the pool: " + batchId);
        return pool.submit(() -> {
            CyriZo local = new CyriZo();
            // Each task fills its own CyriZo, so pool threads never write to mother.
            local.setCyriZoView(motherPrototype.getCyriZoView());
            local.getMetaData().setLogFileName(motherPrototype.getMetaData().getLogFileName());
            // Each batch gets a fresh copy, because init binds a parser to one batch and one
            // result.
            ILogParser parser = parserPrototype.copy();
            parser.init(lines, local);
            parser.parse();
            return new Result(batchId, local);
        });
    }

    /**
     * The window must not be empty, or removeFirst throws NoSuchElementException. Both callers
     * check this first.
     */
    private static void mergeOldestInOrder(Deque<Future<Result>> window, CyriZo mother) {
        Future<Result> f = window.removeFirst();

        try {
            Result r = f.get();  // wait for oldest
            System.out.println("Job completed: " + r.id);
            mother.merge(r.local);
        } catch (ExecutionException ee) {
            // Unwraps the task's exception. Batches merged earlier stay in mother, and later
            // futures are left unmerged.
            throw new RuntimeException("Batch parsing failed", ee.getCause());
        } catch (InterruptedException ie) {
            // Restores the interrupt flag before converting to an unchecked exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while merging batch", ie);
        }

    }

    private static final class Result {
        final long id;
        final CyriZo local;

        Result(long id, CyriZo local) {
            this.id = id;
            this.local = local;
        }
    }

    private static Reader createDecodedReader(InputStream original) throws IOException {
        PushbackInputStream sniff2 = new PushbackInputStream(original, 2);
        byte[] sig2 = new byte[2];
        int sigRead = sniff2.read(sig2);
        if (sigRead > 0) sniff2.unread(sig2, 0, sigRead);

        // Gzip is detected by its magic bytes 1F 8B. A stream shorter than two bytes is read as
        // plain text.
        InputStream maybeDecompressed = (sigRead >= 2 && (sig2[0] & 0xFF) == 0x1F && (sig2[1] & 0xFF) == 0x8B)
                ? new GZIPInputStream(sniff2, IO_BUFFER_SIZE)
                : sniff2;

        PushbackInputStream sniff4 = new PushbackInputStream(maybeDecompressed, 4);
        Charset cs = detectCharset(sniff4);
        return new InputStreamReader(sniff4, cs);
    }

    /**
     * Only UTF-8 and UTF-16 BOMs are recognised. FF FE 00 00 takes the UTF-16LE branch, and 00 00
     * FE FF falls to the UTF-8 default with all four bytes kept.
     */
    private static Charset detectCharset(PushbackInputStream in) throws IOException {
        byte[] bom = new byte[4];
        int bomRead = in.read(bom, 0, bom.length);

        Charset encoding = StandardCharsets.UTF_8;
        int unread = bomRead;

        if (bomRead >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
            encoding = StandardCharsets.UTF_8;
            unread = bomRead - 3;
        } else if (bomRead >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
            encoding = StandardCharsets.UTF_16BE;
            unread = bomRead - 2;
        } else if (bomRead >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
            encoding = StandardCharsets.UTF_16LE;
            unread = bomRead - 2;
        }

        // Push back only the bytes after the BOM
        if (unread > 0) in.unread(bom, bomRead - unread, unread);

        return encoding;
    }
}
