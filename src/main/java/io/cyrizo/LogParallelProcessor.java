/*
 * Parses a log in parallel. The log is split into chunks whose cut points lie only where two
 * consecutive lines both begin new log statements. Each chunk is parsed on its own thread by a
 * parser copy into a fresh CyriZo, and the partial results are merged back into the caller's
 * CyriZo, in chunk order, on the calling thread.
 */
package io.cyrizo;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.parser.ILogParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogParallelProcessor {

    /**
     * Upper bound on the number of chunks, and therefore on worker threads per call.
     */
    private static final int NUM_CHUNKS = 3;

    private static final Logger s_logger = LogManager.getLogger(LogParallelProcessor.class);

    public static void process(ILogParser parser, List<String> rawLog, CyriZo cyriZo) {
        if (parser == null) {
            throw new IllegalArgumentException("parser must not be null");
        }
        if (rawLog == null) {
            throw new IllegalArgumentException("rawLog must not be null");
        }
        if (cyriZo == null) {
            throw new IllegalArgumentException("cyriZo must not be null");
        }

        // The caller's parser is initialised on the full log before chunk calls its
        // isNewLogStatement and before any copies are made.
        parser.init(rawLog, cyriZo);

        List<List<String>> chunks = chunk(rawLog, parser, NUM_CHUNKS);

        if (chunks.isEmpty()) {
            return;
        }

        ExecutorService exec = Executors.newFixedThreadPool(chunks.size());
        List<Callable<CyriZo>> tasks = new ArrayList<>(chunks.size());
        for (List<String> chunk : chunks) {
            tasks.add(() -> {
                // Each task fills its own CyriZo, which carries over only the view and log file
                // name, so tasks never write into the caller's object.
                CyriZo perChunkCyriZo = new CyriZo();
                perChunkCyriZo.setCyriZoView(cyriZo.getCyriZoView());
                perChunkCyriZo.getMetaData().setLogFileName(cyriZo.getMetaData().getLogFileName());
                ILogParser newParser = parser.copy();
                newParser.init(chunk, perChunkCyriZo);
                newParser.parse();
                return perChunkCyriZo;
            });
        }

        try {
            // invokeAll blocks until every task has finished and returns futures in task order, so
            // merging follows chunk order.
            List<Future<CyriZo>> futures = exec.invokeAll(tasks);
            for (Future<CyriZo> f: futures) {
                CyriZo partial = f.get();
                if (partial != null)
                    cyriZo.merge(partial);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Parallel processing interrupted", ie);
        } catch (Exception ie) {
            // For a task that threw, get wraps its exception in an ExecutionException, and the
            // cause passed on here is the task's own exception.
            throw new RuntimeException("Parallel processing failed", ie.getCause());
        } finally {
            exec.shutdown();
            try {
                // Gives the pool up to five seconds to stop before forcing shutdown.
                if (!exec.awaitTermination(5, TimeUnit.SECONDS)) {
                    exec.shutdownNow();
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // Splits the log into roughly equal chunks, moving each cut forward until it falls between two new log statements.
    protected static List<List<String>> chunk(List<String> rawLog, ILogParser parser, int noOfChunks) {
        int boundary = rawLog.size()/noOfChunks;
        List<List<String>> chunks = new ArrayList<>(noOfChunks);
        try {
            int startLineNumber = 0;
            int endLineNumber = boundary;
            int chunkCount = 0;
            // Lists with no more than noOfChunks lines, or with fewer than 2*noOfChunks lines (for
            // example 5 lines, boundary 1), stay as a single chunk.
            if ((rawLog.size() > noOfChunks) && (endLineNumber - 2 >= 0)) {
                while (endLineNumber < rawLog.size()) {
                    String prevLine = rawLog.get(endLineNumber - 2);
                    String currentLine = rawLog.get(endLineNumber - 1);
                    String nextLine = rawLog.get(endLineNumber);
                    if (parser.isNewLogStatement(currentLine, prevLine) && parser.isNewLogStatement(nextLine, currentLine)) {
                        chunks.add(rawLog.subList(startLineNumber, endLineNumber));
                        startLineNumber = endLineNumber;
                        endLineNumber += boundary;
                        chunkCount++;
                        if (chunkCount == (noOfChunks - 1)) {
                            break;
                        }
                    } else {
                        endLineNumber += 1;
                    }
                }
                List<String> lastChunk = rawLog.subList(startLineNumber, rawLog.size());
                chunks.add(lastChunk);
            }else {
                chunks.add(rawLog);
            }
        } finally {
            // Placed in finally so the sizes are logged even if a parser check throws.
            s_logger.error("Chunk Sizes: " + printChunkSize(chunks));
        }
        return chunks;
    }

    private static String printChunkSize(List<List<String>> chunks) {
        StringBuilder builder = new StringBuilder();
        int counter = 0;
        for(List<String> chunk : chunks) {
            builder.append("chunk-" + counter++ + ": " + chunk.size() + ". ");
        }
        return builder.toString();
    }

}
