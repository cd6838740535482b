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
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

/**
 * <p>
 * This class is for creating producer consumer pattern usage for large log file.
 * In case there is a need to process large file this class will create a copy of the parser prototype for each batch
 * and will start number of threads with same amount consumers.
 * </p>
 * <p>
 * Consumers and producers will share one BlockingQueue and out of the box utilize the thread safety
 * </p>
 * <p>
 * <b>Producer</b>
 * </p>
 * <ol>
 *     <li>
 *         Create producer thread if reach the number of lines declared in {@linkplain #LINES_PER_BATCH} stop
 *         reading from stream and wait to the consumers to consume the data.
 *     </li>
 *     <li>
 *         Put the list of strings on the queue
 *     </li>
 *     <li>Move to the next lines</li>
 *     <li>If it was last file remaining string with size which less than {@linkplain #LINES_PER_BATCH} put it also</li>
 * </ol>
 * <p>
 * <b>Consumer</b>
 * </p>
 * <ol>
 *     <li>Read the list of strings from the queue</li>
 *     <li>If there are no list in the queue wait to the producers to put it there</li>
 *     <li>
 *         When the producer finishes it sets a shared {@code done} flag.
 *         Consumers that find the queue empty and the flag set stop.
 *     </li>
 * </ol>
 */
public final class LogStreamProcessor {

    // ===== tuning =====
    private static final int QUEUE_CAPACITY = 5;
    /**
     * A batch is queued as soon as it reaches this size. The check runs after every add, so each
     * batch except the last holds exactly 10000 lines.
     */
    public static final int LINES_PER_BATCH = 10000;
    public static final int NUM_WORKERS = 4;

    // Poll timeout (ms) so workers can react to 'done'
    private static final long POLL_TIMEOUT_MS = 200L;

    private LogStreamProcessor() {}

    /**
     * Method for processing large log stream when a resources is limited
     *
     * @param in              provided large file as a stream
     * @param parserPrototype declared instance of {@linkplain ILogParser} that will be used as
     *                        a parser for all consumers
     * @param motherCyriZo original from the parser
     * @throws IOException if cannot open and read file
     */
    public static void process(InputStream in,
                               ILogParser parserPrototype,
                               CyriZo motherCyriZo)
            throws InterruptedException, IOException {

        // These checks run before the reader, thread or pool exist, so a null argument leaves
        // nothing running.
        Objects.requireNonNull(in, "InputStream cannot be null");
        Objects.requireNonNull(parserPrototype, "Parser cannot be null");
        Objects.requireNonNull(motherCyriZo, "CyriZo cannot be null");

        // Bounded queue avoids unbounded memory when producer > consumers.
        final BlockingQueue<List<String>> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);

        // 'done' signals producer finished reading the stream.
        final AtomicBoolean done = new AtomicBoolean(false);
        // Counts every line readLine returns, blank ones included. The caller reads it only after
        // producer.join(), when the value is final.
        final AtomicLong totalRawLines = new AtomicLong(0);
        // Holds a read error from the producer so process can rethrow it after producer.join().
        final AtomicReference<IOException> producerError = new AtomicReference<>();

        // ---------- Producer thread ----------
        // Decompress and decode in producer, so consumers don't duplicate that work.
        Reader decodedReader = createDecodedReader(in);

        // createDecodedReader already ran on the caller thread, so an error reading a gzip header
        // is thrown from process before this thread exists.
        Thread producer = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(decodedReader, 64 * 1024)) {
                // Reuse a list and only swap when we must hand off.
                List<String> batch = new ArrayList<>(LINES_PER_BATCH + 128); // small slack
                String line;
                while ((line = reader.readLine()) != null) {

                    totalRawLines.incrementAndGet();
                    batch.add(line);
                    // The full list goes onto the queue by reference and a consumer parses it, so
                    // the producer must not touch it after the put.
                    if (batch.size() >= LINES_PER_BATCH) {
                        // Blocking put provides natural backpressure.
                        queue.put(batch);
                        // After handoff, rotate to a fresh list to reuse buffer sizing.
                        batch = new ArrayList<>(LINES_PER_BATCH + 128);
                    }
                }
                // Flush remainder (may be fewer than batch size).
                if (!batch.isEmpty()) {
                    queue.put(batch);
                }
            } catch (IOException e) {
                // The error is printed and kept, and process rethrows it after join. The finally
                // block still sets done, so consumers drain what was queued and stop.
                System.err.println("Producer I/O error: " + e.getMessage());
                producerError.set(e);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } finally {
                // Set in finally and after the last put, so a consumer that sees done knows every
                // batch is already queued. Workers also stop after an error or interrupt, rather
                // than polling forever.
                done.set(true);
            }
        }, "log-producer");

        // ---------- Consumers ----------
        ExecutorService workers = Executors.newFixedThreadPool(NUM_WORKERS);
        // Workers are submitted before the producer starts. Until the first batch arrives they
        // time out and poll again, because done is still false.
        List<Future<CyriZo>> futures = new ArrayList<>(NUM_WORKERS);

        for (int i = 0; i < NUM_WORKERS; i++) {
            futures.add(workers.submit(() -> {
                CyriZo workerAgg = new CyriZo(); // thread-local shard; no contention
                try {
                    // Copy the shared view and file name from the caller's instance.
                    workerAgg.setCyriZoView(motherCyriZo.getCyriZoView());
                    workerAgg.getMetaData().setLogFileName(motherCyriZo.getMetaData().getLogFileName());
                    while (true) {
                        List<String> batch = queue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                        if (batch == null) {
                            // If producer finished and queue is drained, exit; else keep polling.
                            if (done.get() && queue.isEmpty()) break;
                            continue;
                        }

                        CyriZo local = new CyriZo();
                        local.setCyriZoView(motherCyriZo.getCyriZoView());
                        local.getMetaData().setLogFileName(motherCyriZo.getMetaData().getLogFileName());
                        // Each batch gets a fresh copy, since init binds one parser to one batch
                        // and one result object.
                        ILogParser parser = parserPrototype.copy();
                        parser.init(batch, local);   // hand the batch to a prebuilt parser
                        parser.parse();              // parser mutates 'local' in-place

                        // Merge local into worker aggregate (lock-free, single-writer).
                        workerAgg.merge(local);
                    }
                } catch (InterruptedException ie) {
                    // An interrupted worker stops taking batches and returns what it has merged so
                    // far.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    System.err.println("Consumer failed: " + e.getMessage());
                    e.printStackTrace();
                    // Stop the producer so it cannot block forever on a full queue.
                    producer.interrupt();
                    // Rethrown so the failure reaches the reduce loop through Future.get as an
                    // ExecutionException.
                    throw e;
                }
                return workerAgg;
            }));
        }

        // ---------- Run and reduce ----------
        try {
            producer.start();
            producer.join(); // ensure all batches were produced before shutdown
            if (producerError.get() != null) throw producerError.get();
            motherCyriZo.setTotalRawLines(totalRawLines.get());
            // Reduce phase: merge each worker's aggregate into the caller-owned instance.
            for (Future<CyriZo> f : futures) {
                try {
                    CyriZo partial = f.get();
                    // Only the caller thread merges into motherCyriZo, one partial at a time.
                    if (partial != null) motherCyriZo.merge(partial);
                } catch (ExecutionException ee) {
                    // The first failed worker ends the reduce, and results from later futures are
                    // not merged.
                    throw new RuntimeException("Consumer thread failed", ee.getCause());
                }
            }
        } finally {
            workers.shutdown();
            workers.awaitTermination(30, TimeUnit.SECONDS);
        }
    }

    /* ===== Decompression + BOM decode ===== */

    private static Reader createDecodedReader(InputStream original) throws IOException {
        // Two bytes are enough for the gzip magic. Whatever was read is pushed back, so the next
        // stream starts at the first byte. On an empty stream sigRead is -1, nothing is pushed
        // back, and the input is treated as plain text.
        PushbackInputStream sniff2 = new PushbackInputStream(original, 2);
        byte[] sig2 = new byte[2];
        int sigRead = sniff2.read(sig2);
        if (sigRead > 0) sniff2.unread(sig2, 0, sigRead);

        boolean isGzip = (sigRead >= 2) && (toU(sig2[0]) == 0x1F) && (toU(sig2[1]) == 0x8B);
        InputStream maybeDecompressed = isGzip ? new GZIPInputStream(sniff2, 64 * 1024) : sniff2;

        // The BOM is sniffed after decompression, so one inside a gzipped file is still found.
        PushbackInputStream sniff4 = new PushbackInputStream(maybeDecompressed, 4);
        Charset cs = detectCharset(sniff4);
        return new InputStreamReader(sniff4, cs);
    }

    /**
     * Consumes a recognised BOM and returns its charset. Without one it returns UTF-8 and leaves
     * every byte in the stream.
     */
    private static Charset detectCharset(PushbackInputStream in) throws IOException {
        byte[] bom = new byte[4];
        int bomRead = in.read(bom, 0, bom.length);
        Charset encoding = StandardCharsets.UTF_8;
        // By default everything read goes back. An empty stream gives -1, which skips the unread.
        int unread = bomRead;

        if (bomRead >= 3 && toU(bom[0]) == 0xEF && toU(bom[1]) == 0xBB && toU(bom[2]) == 0xBF) {
            encoding = StandardCharsets.UTF_8; unread = bomRead - 3;
        } else if (bomRead >= 2 && toU(bom[0]) == 0xFE && toU(bom[1]) == 0xFF) {
            encoding = StandardCharsets.UTF_16BE; unread = bomRead - 2;
        } else if (bomRead >= 2 && toU(bom[0]) == 0xFF && toU(bom[1]) == 0xFE
                && !(bomRead >= 4 && toU(bom[2]) == 0x00 && toU(bom[3]) == 0x00)) {
            // FF FE 00 00 is the UTF-32LE BOM, handled below
            encoding = StandardCharsets.UTF_16LE; unread = bomRead - 2;
        } else if (bomRead >= 4 && toU(bom[0]) == 0x00 && toU(bom[1]) == 0x00 && toU(bom[2]) == 0xFE && toU(bom[3]) == 0xFF) {
            // UTF-32 has no StandardCharsets constant, so it is looked up by name.
            encoding = Charset.forName("UTF-32BE"); unread = bomRead - 4;
        } else if (bomRead >= 4 && toU(bom[0]) == 0xFF && toU(bom[1]) == 0xFE && toU(bom[2]) == 0x00 && toU(bom[3]) == 0x00) {
            encoding = Charset.forName("UTF-32LE"); unread = bomRead - 4;
        }

        // Push back only the bytes after the BOM
        if (unread > 0) in.unread(bom, bomRead - unread, unread);

        return encoding;
    }

    /**
     * Java bytes are signed, so 0xEF reads as -17. Masking yields 0..255 for comparison with the
     * hex literals.
     */
    private static int toU(byte b) { return b & 0xFF; }
}
