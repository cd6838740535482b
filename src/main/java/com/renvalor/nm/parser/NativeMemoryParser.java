/*
 * Turns the text of a JVM Native Memory Tracking summary, given as a list of lines, into
 * NativeMemory and NativeMemoryEvent objects, and offers a quick check of whether a list of lines
 * looks like such a report. parse walks one PeekingIterator over the lines, and whatTypeOfLogLine
 * classifies each section header by case-insensitive substring match. The matching parseX method
 * then reads the header plus a fixed number of continuation lines from that same iterator, so
 * those lines never reach the main loop. Each parseX fills an MU subclass through shared helpers
 * that pick a terminator for plough and convert the value with G1GCParser.getProcessedSizeInKB. A
 * Total header starts a new event, which is appended to the result only after an Arena Chunk,
 * Unknown or Pooled Free Chunks section, depending on flags computed over the whole input.
 */
package com.renvalor.nm.parser;

import static com.renvalor.fastthread.parser.ParserUtil.plough;
import static com.renvalor.util.ExceptionUtil.getBriefDetails;
import static com.renvalor.util.ExceptionUtil.getDetails;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.parser.G1GCParser;
import com.renvalor.nm.entity.ArenaChunkMU;
import com.renvalor.nm.entity.ArgumentsMU;
import com.renvalor.nm.entity.ClassMU;
import com.renvalor.nm.entity.CodeMU;
import com.renvalor.nm.entity.CompilerMU;
import com.renvalor.nm.entity.GCCardSetMU;
import com.renvalor.nm.entity.GCMU;
import com.renvalor.nm.entity.InternalMU;
import com.renvalor.nm.entity.JavaHeapMU;
import com.renvalor.nm.entity.LoggingMU;
import com.renvalor.nm.entity.MU;
import com.renvalor.nm.entity.MemoryTrackingMU;
import com.renvalor.nm.entity.MetaspaceMU;
import com.renvalor.nm.entity.ModuleMU;
import com.renvalor.nm.entity.NMTMU;
import com.renvalor.nm.entity.NativeMemory;
import com.renvalor.nm.entity.NativeMemoryEvent;
import com.renvalor.nm.entity.ObjectMonitorsMU;
import com.renvalor.nm.entity.OtherMU;
import com.renvalor.nm.entity.PooledFreeChunksMU;
import com.renvalor.nm.entity.SafePointMU;
import com.renvalor.nm.entity.ServicabilityMU;
import com.renvalor.nm.entity.SharedClassSpaceMU;
import com.renvalor.nm.entity.StringDeDuplicationMU;
import com.renvalor.nm.entity.SymbolMU;
import com.renvalor.nm.entity.SynchronizationMU;
import com.renvalor.nm.entity.SynchronizerMU;
import com.renvalor.nm.entity.ThreadMU;
import com.renvalor.nm.entity.TotalMemory;
import com.renvalor.nm.entity.TracingMU;
import com.renvalor.nm.entity.UnknownMU;
import com.renvalor.util.StringUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no per-instance state: every member is static, and the only state shared between methods
 * during a parse is the iterator and the current event passed in as arguments.
 */
public class NativeMemoryParser {

    private static final Logger s_logger = LogManager.getLogger(NativeMemoryParser.class);
    /**
     * Caps how many lines isNativeMemory reads before giving up; a list shorter than this is read
     * to its end.
     */
    public static final int MAX_LINES_TO_INVESTIGATE = 100;

    /**
     * Returns true as soon as five lines classify as a known section header, and false when the
     * lines run out or the scan limit trips first. Blank and unrecognised lines count toward the
     * limit but not toward the five matches. An empty list returns false.
     */
    public static boolean isNativeMemory(List<String> lines) {
        try {
            PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
            String currentLine = null;
            int maxLines = Math.min(lines.size(), MAX_LINES_TO_INVESTIGATE);
            int investigatedLines = 0;
            int validLines = 0;
            while (iterator.hasNext()) {
                try {
                    currentLine = iterator.next();
                    NativeMemoryLineType lineType = whatTypeOfLogLine(currentLine);
                    if (lineType != null) {
                        ++validLines;
                    }

                    // Tested before the limit, so a fifth match on the last line allowed still
                    // yields true.
                    if (validLines >= 5) {
                        return Boolean.TRUE;
                    }

                    // Compares the count before incrementing it. With 300 lines, maxLines is 100
                    // and the test first succeeds on the 102nd line read. With 40 lines, maxLines
                    // is 40 and the test can never succeed, so the loop simply ends.
                    if (investigatedLines++ > maxLines) {
                        return Boolean.FALSE;
                    }

                } catch (Exception e) {
                    // A failure on one line is logged and the scan moves on; because the increment
                    // comes after the classification, that line does not advance
                    // investigatedLines.
                    s_logger.error("Failed to parse: " + currentLine + ", due to: " + getBriefDetails(e));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in isNativeMemory(): " + getDetails(e));
        }
        // Reached when the lines run out before five matches, or when setup throws, for example on
        // a null list.
        return Boolean.FALSE;
    }

    /**
     * Builds a NativeMemory from every report found in the lines. Three whole-input scans decide
     * which section closes an event: Arena Chunk when it appears without any Unknown section,
     * Unknown when both appear, and Pooled Free Chunks whenever it appears. An input with none of
     * these sections gets no event appended. Returns null only when setup fails before the loop.
     */
    public static NativeMemory parse(List<String> lines) {
        try {
            NativeMemory nativeMemory = new NativeMemory();
            PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
            String currentLine = null;
            NativeMemoryEvent nativeMemoryEvent = null;
            // These tokens are already lowercase, and the presence scans lowercase each line, so
            // their plain contains tests match case-insensitively.
            String arenachunk = NativeMemoryLineType.ARENA_CHUNK.matchToken;
            String unknown = NativeMemoryLineType.UNKNOWN.matchToken;
            String pooled = NativeMemoryLineType.POOLED_FREE_CHUNKS.matchToken;
            // Computed once over the whole list, not per report, so when several reports are
            // concatenated, the sections found anywhere decide the closing section for all of
            // them.
            boolean areaChunkUnknownPresent = isArenaUnknowPresent(lines, arenachunk, unknown);
            boolean areaChunkUnknownNotPresent = isArenaUnknownNotPresent(lines, arenachunk, unknown);
            boolean pooledPresent = isPooledChunksPresent(lines, pooled);
            // Each pass handles one header. The parseX methods call iterator.next() for their
            // continuation lines, so when control returns here the iterator already points past
            // the whole section.
            while (iterator.hasNext()) {
                try {
                    currentLine = iterator.next();
                    if (!StringUtil.isValid(currentLine)) {
                        continue;
                    }
                    NativeMemoryLineType lineType = whatTypeOfLogLine(currentLine);
                    // Lines that match no header token are ignored. This includes continuation
                    // lines that a section parser did not consume because it failed early.
                    if (lineType == null) {
                        continue;
                    }

                    switch (lineType) {
                        case TOTAL:
                            // A Total header always starts a fresh event. The previous event
                            // object is dropped here, so it survives only if a closing section
                            // already appended it.
                            nativeMemoryEvent = new NativeMemoryEvent();
                            NativeMemoryParser.parseTotal(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case JAVAHEAP:
                            // Java Heap opens an event only when no Total line has been seen yet;
                            // otherwise it fills the event that the Total line created.
                            if (nativeMemoryEvent == null) {
                                nativeMemoryEvent = new NativeMemoryEvent();
                            }
                            NativeMemoryParser.parseJavaHeap(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case CLASS:
                            // If no Total or Java Heap header came first, nativeMemoryEvent is
                            // still null. The section parser then throws on its setter, logs the
                            // error, and the section's values are lost, although its lines are
                            // still consumed.
                            NativeMemoryParser.parseClass(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case THREAD:
                            NativeMemoryParser.parseThread(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case CODE:
                            NativeMemoryParser.parseCode(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case GC:
                            NativeMemoryParser.parseGC(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case GC_CARD_SET:
                            NativeMemoryParser.parseGCCardSet(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case COMPILER:
                            NativeMemoryParser.parseCompiler(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case INTERNAL:
                            NativeMemoryParser.parseInternal(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case SYMBOL:
                            NativeMemoryParser.parseSymbol(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case NMT:
                            NativeMemoryParser.parseNMT(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case SHARED_CLASS_SPACE:
                            NativeMemoryParser.parseSharedClassSpace(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case ARENA_CHUNK:
                            NativeMemoryParser.parseArenaChunk(currentLine, iterator, nativeMemoryEvent);
                            // When Arena Chunk is present and no Unknown section exists anywhere,
                            // Arena Chunk is treated as the last section of an event, and the
                            // event is stored now.
                            if(areaChunkUnknownNotPresent){
                                nativeMemory.addNativeMemoryEvent(nativeMemoryEvent);
                            }
                            break;

                        case TRACING:
                            NativeMemoryParser.parseTracing(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case MODULE:
                            NativeMemoryParser.parseModule(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case SAFEPOINT:
                            NativeMemoryParser.parseSafePoint(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case SYNCHRONIZATION:
                            NativeMemoryParser.parseSynchronization(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case SERVICEABILITY:
                            NativeMemoryParser.parseServiceAbility(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case METASPACE:
                            NativeMemoryParser.parseMetaSpace(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case STRING_DEDUPLICATION:
                            NativeMemoryParser.parseStringDeDuplication(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case UNKNOWN:
                            NativeMemoryParser.parseUnknown(currentLine, iterator, nativeMemoryEvent);
                            // When both Arena Chunk and Unknown appear in the input, Unknown
                            // closes the event instead, and the Arena Chunk case stores nothing.
                            if(areaChunkUnknownPresent){
                                nativeMemory.addNativeMemoryEvent(nativeMemoryEvent);
                            }
                            break;

                        case OBJECT_MONITORS:
                            NativeMemoryParser.parseObjectMonitors(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case MEMORY_TRACKING:
                            NativeMemoryParser.parseMemoryTracking(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case OTHER:
                            NativeMemoryParser.parseOthers(currentLine, iterator, nativeMemoryEvent);
                            break;

                        case POOLED_FREE_CHUNKS:
                            NativeMemoryParser.parsePooledFreeChunks(currentLine, iterator, nativeMemoryEvent);
                            // Stores the event whenever a Pooled Free Chunks section appears
                            // anywhere in the input, regardless of the Arena Chunk and Unknown
                            // flags.
                            if(pooledPresent){
                                nativeMemory.addNativeMemoryEvent(nativeMemoryEvent);
                            }
                            break;
                        case ARGUMENTS:
                            NativeMemoryParser.parseArguments(currentLine, iterator, nativeMemoryEvent);
                            break;
                        case LOGGING:
                            NativeMemoryParser.parseLogging(currentLine, iterator, nativeMemoryEvent);
                            break;
                        case SYNCHRONIZER:
                            NativeMemoryParser.parseSynchronzer(currentLine, iterator, nativeMemoryEvent);
                            break;
                    }

                } catch (Exception e) {
                    // A failure in one section is logged with its header line. Parsing resumes at
                    // whatever line the iterator yields next, which may be a continuation line of
                    // the failed section.
                    s_logger.error("Failed to parse: " + currentLine + ", due to: " + getBriefDetails(e));
                }
            }
            return nativeMemory;

        } catch (Exception e) {
            // Only failures outside the per-line try reach here, for example a null list.
            s_logger.error("Failed to parser native memory: " + getDetails(e));
        }
        return null;
    }
    /**
     * Returns true on the first valid line whose lowercased text contains the token. Returns false
     * when no line does, or when iterating the list throws.
     */
    private static boolean isPooledChunksPresent(List<String> lines, String pooled) {

        try {
            for (String line : lines) {
                try {
                    if (!StringUtil.isValid(line)) {
                        continue;
                    }
                    line = line.toLowerCase();
                    if (line.contains(pooled)) {
                        return true;
                    }
                } catch (Exception ex) {
                    s_logger.error("Failed in isPooledChunksPresent loop" + getBriefDetails(ex));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in isPooledChunksPresent "+ getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Returns true only when some line contains the Arena Chunk token and no line contains the
     * Unknown token; the two may be found on different lines. Returns false early once both have
     * been seen, and also when Arena Chunk never appears.
     */
    private static boolean isArenaUnknownNotPresent(List<String> lines, String arenachunk, String unknown) {
        boolean arenaFound;
        boolean unknownFound;
        try {
            arenaFound = false;
            unknownFound = false;
            for (String line : lines) {
                try {
                    if (!StringUtil.isValid(line)) {
                        continue;
                    }
                    line = line.toLowerCase();
                    if (line.contains(arenachunk)) {
                        arenaFound = true;
                    }

                    if (line.contains(unknown)) {
                        unknownFound = true;
                    }

                    if (arenaFound && unknownFound) {
                        return false;
                    }
                } catch (Exception ex) {
                    s_logger.error("Failed in isArenaUnknownNotPresent loop:" + getBriefDetails(ex));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in isArenaUnknownNotPresent " + getBriefDetails(e));
            // An error while iterating is reported as not being the arena-only case.
            return Boolean.FALSE;
        }

        return arenaFound && !unknownFound;
    }

    /**
     * Returns true once both tokens have been seen, on the same or different lines, and false
     * otherwise, including on an iteration failure. Whenever iteration succeeds, at most one of
     * this and isArenaUnknownNotPresent is true, and both are false when Arena Chunk is absent.
     */
    private static boolean isArenaUnknowPresent(List<String> lines, String arenachunk, String unknown) {

        try {
            boolean arenaFound = false;
            boolean unknownFound = false;
            for (String line : lines) {
                try {
                    if (!StringUtil.isValid(line)) {
                        continue;
                    }
                    line = line.toLowerCase();
                    if (line.contains(arenachunk)) {
                        arenaFound = true;
                    }

                    if (line.contains(unknown)) {
                        unknownFound = true;
                    }

                    if (arenaFound && unknownFound) {
                        return true;
                    }

                } catch (Exception e) {
                    s_logger.error("Failed in isArenaUnknowPresent loop:" + getBriefDetails(e));
                }
            }
        } catch (Exception ex) {
            s_logger.error("Failed in isArenaUnknowPresent" + getBriefDetails(ex));
        }
        return Boolean.FALSE;
    }

    /**
     * Reads the header and one malloc line. setReservedCommitted and setMalloc log their own
     * failures, so only iterator.next() running out or a null event reaches this catch. In either
     * case the SynchronizerMU is not attached.
     */
    public static void parseSynchronzer(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            SynchronizerMU synchronzer = new SynchronizerMU();
            setReservedCommitted(currentLine, synchronzer);

            currentLine = iterator.next();
            setMalloc(currentLine, synchronzer);
            nativeMemoryEvent.setSynchronizerMU(synchronzer);
        } catch (Exception e) {
            s_logger.error("Failed to parseSynchronzer: " + getDetails(e));
        }
    }

    public static void parseLogging(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            LoggingMU loggingMU = new LoggingMU();
            setReservedCommitted(currentLine, loggingMU);

            // The malloc line follows the header; reaching the end of the list here throws before
            // the LoggingMU is attached.
            currentLine = iterator.next();
            setMalloc(currentLine, loggingMU);
            nativeMemoryEvent.setLoggingMu(loggingMU);
        } catch (Exception e) {
            s_logger.error("Failed to parseLogging: " + getDetails(e));
        }
    }

    public static void parseArguments(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            ArgumentsMU arguments = new ArgumentsMU();
            setReservedCommitted(currentLine, arguments);

            // Same two-line layout as the other malloc-only sections: header, then malloc.
            currentLine = iterator.next();
            setMalloc(currentLine, arguments);
            nativeMemoryEvent.setArgumentsMu(arguments);
        } catch (Exception e) {
            s_logger.error("Failed to parseArguments: " + getDetails(e));
        }
    }

    /**
     * Total: reserved=8395536KB, committed=3823552KB
     */
    public static final String RESERVED_EQUALS = "reserved=";
    /**
     * plough receives each start marker together with its precomputed length.
     */
    public static final int RESERVED_EQUALS_LEN = RESERVED_EQUALS.length();
    /**
     * Ends a reserved value when no diff sign follows it, as in reserved=8395536KB,
     * committed=3823552KB.
     */
    public static final String COMMA_SPACE = ", ";
    public static final String COMMITTED_EQUALS = "committed=";
    public static final int COMMITTED_EQUALS_LEN = COMMITTED_EQUALS.length();
    /**
     * Ends values that are the last field inside their bracket.
     */
    public static final String END_BRACE = ")";
    /**
     * Detects, and then ends, an arena value that is written with a comma before its count.
     */
    public static final String COMMA = ",";

    /**
     * Fills the event's totalReserved and totalCommitted directly, then parses the same line again
     * through setReservedCommitted into a TotalMemory. Here the reserved terminator from
     * ploughReserved is trimmed, so a plain line ends reserved at a bare comma rather than a comma
     * and space. Nothing is read from the iterator. A failure in the first half also skips the
     * TotalMemory.
     */
    protected static void parseTotal(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent event) {
        try {
            String reservedString = plough(currentLine, RESERVED_EQUALS, RESERVED_EQUALS_LEN, ploughReserved(currentLine).trim()).trim();
            event.setTotalReserved(G1GCParser.getProcessedSizeInKB(reservedString));
            String committedString = plough(currentLine, COMMITTED_EQUALS, COMMITTED_EQUALS_LEN, ploughCommitted(currentLine).trim()).trim();
            event.setTotalCommitted(G1GCParser.getProcessedSizeInKB(committedString));

            TotalMemory totalMemory = new TotalMemory();
            setReservedCommitted(currentLine, totalMemory);
            event.setTotalMemory(totalMemory);
        } catch (Exception e) {
            s_logger.error("Failed to parse Total line: " + getDetails(e));
        }
    }

    /**
     * Java Heap (reserved: reserved=8024064KB, committed=3542016KB) (mmap:
     * reserved=8024064KB, committed=3624448KB)
     */
    protected static void parseJavaHeap(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent event) {
        try {
            JavaHeapMU javaHeapMemory = new JavaHeapMU();
            setReservedCommitted(currentLine, javaHeapMemory);
            // The second line is the mmap breakdown; Java Heap has no malloc line, so only two
            // lines are read.
            currentLine = iterator.next();
            setMmapReservedCommitted(currentLine, javaHeapMemory);
            event.setJavaHeap(javaHeapMemory);
        } catch (Exception e) {
            s_logger.error("Failed to parseJavaHeap: " + getDetails(e));
        }
    }

    /**
     * Class(reserved=9253828KB,committed=9253828KB)
     */
    public static final String CLASSES_HASH = "(classes #";
    /**
     * Marks the class count on the line that follows the Class header.
     */
    public static final int CLASSES_HASH_LEN = CLASSES_HASH.length();

    /**
     * Reads four lines: header, class count, malloc and mmap. The count goes through
     * Integer.parseInt, so a non-numeric count throws to the catch. The ClassMU is then never
     * attached, and the malloc and mmap lines are left for the main loop, which ignores them.
     */
    protected static void parseClass(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            ClassMU classMemory = new ClassMU();
            setReservedCommitted(currentLine, classMemory);

            currentLine = iterator.next();

            // The terminator comes from ploughCommitted, so a plain count line such as (classes
            // #17000) ends at the closing bracket, and one carrying a plus sign ends at the plus.
            String classesCountString = plough(currentLine, CLASSES_HASH, CLASSES_HASH_LEN, ploughCommitted(currentLine)).trim();
            classMemory.setClassCount(Integer.parseInt(classesCountString.trim()));

            currentLine = iterator.next();
            setMalloc(currentLine, classMemory);

            currentLine = iterator.next();
            setMmapReservedCommitted(currentLine, classMemory);
            nativeMemoryEvent.setClassMU(classMemory);
        } catch (Exception e) {
            s_logger.error("Failed to parseClass: " + getDetails(e));
        }
    }

    /**
     * Thread (reserved=63729590KB, committed=3003850KB) (thread #65446)
     * (stack: reserved=63725164KB, committed=3000716KB) (malloc=2889510KB
     * #2301187) (arena=1535916KB #7354) Compiler (reserved=1798169KB,
     * committed=1450557KB) (malloc=1474817KB #7245) (arena=323352KB #2552)
     * peak=83 Internal (reserved=431069KB, committed=375977KB)
     */
    public static final String MALLOC_EQUALS = "(malloc=";
    public static final int MALLOC_EQUALS_LEN = MALLOC_EQUALS.length();
    /**
     * Separates a size from its allocation count, as in malloc=5993KB #17152; setMalloc and
     * setAreanaSize use it as a terminator.
     */
    public static final String SPACE_HASH = " #";
    public static final String ARENA_EQUALS = "(arena=";
    public static final int ARENA_EQUALS_LEN = ARENA_EQUALS.length();

    public static final String THREAD_HASH = "(thread #";
    /**
     * The thread count line may use either the singular or the plural form; parseThread checks for
     * the singular first.
     */
    public static final String THREADS_HASH = "(threads #";
    /**
     * When peak appears on a line, another comma-separated field follows committed, so committed
     * ends at a comma and space instead of the closing bracket.
     */
    public static final String PEAK = "peak";
    public static final int THREAD_HASH_LEN = THREAD_HASH.length();
    /**
     * Start marker of the Native Memory Tracking overhead value; its length constant sits just
     * above parseNMT.
     */
    private static final String TRACKING_OVERHEAD_EQUALS = "tracking overhead=";

    /**
     * Reads five lines: header, thread count, stack, malloc and arena, trimming each continuation
     * line. If the thread count fails to parse, the outer catch skips attaching the ThreadMU.
     * Failures on the stack, malloc or arena lines are caught by the inner block, so the ThreadMU
     * is still attached with whatever was filled before the failure.
     */
    protected static void parseThread(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            ThreadMU threadMemory = new ThreadMU();
            setReservedCommitted(currentLine, threadMemory);

            currentLine = iterator.next().trim();
            // The singular marker is not a substring of the plural one, because its # must
            // directly follow "thread ", so this test tells the two forms apart.
            String threadOrThreads = (currentLine.contains(THREAD_HASH)) ? THREAD_HASH : THREADS_HASH;
            String threadCountString = plough(currentLine, threadOrThreads, threadOrThreads.length(), ploughCommitted(currentLine)).trim();
            threadMemory.setThreadCount(Integer.parseInt(threadCountString.trim()));

            currentLine = iterator.next().trim();
            try {
                // For example, (stack: reserved=63725164KB, committed=3000716KB) ends committed at
                // the closing bracket, while a stack line that also carries peak ends it at a
                // comma and space.
                String commaOrEndBrance = (currentLine.contains(PEAK)) ? COMMA_SPACE : END_BRACE;
                // The reserved terminator follows the same diff-sign rules as the header line, so
                // a plain stack line ends reserved at a comma and space.
                String stackReservedString = plough(currentLine, RESERVED_EQUALS, RESERVED_EQUALS_LEN, ploughReserved(currentLine)).trim();
                threadMemory.setStackReserved(G1GCParser.getProcessedSizeInKB(stackReservedString));

                String stackCommittedString = plough(currentLine, COMMITTED_EQUALS, COMMITTED_EQUALS_LEN, commaOrEndBrance);
                threadMemory.setStackCommitted(G1GCParser.getProcessedSizeInKB(stackCommittedString));

                currentLine = iterator.next().trim();
                setMalloc(currentLine, threadMemory);

                currentLine = iterator.next().trim();
                // The arena line is the fifth line of the section and the last one consumed here.
                setAreanaSize(currentLine, threadMemory);
            } catch (Exception e) {
                s_logger.error("Failed to get the thread count in parseThread : " + getDetails(e));
            }

            nativeMemoryEvent.setThread(threadMemory);

        } catch (Exception e) {
            s_logger.error("Failed to parseThread: " + getDetails(e));
        }
    }

    /**
     * (arena=323352KB #2552) (arena=323352KB, #2552) (arena=1535916KB #7354)
     */
    private static void setAreanaSize(String currentLine, MU mu) {
        try {
            // (arena=323352KB, #2552) contains a comma and ends at it; (arena=1535916KB #7354) has
            // none and ends at the space and hash. A comma anywhere else on the line also selects
            // the comma.
            String commaOrSpaceHash = (currentLine.contains(COMMA)) ? COMMA : SPACE_HASH;
            String arenaSizeString = plough(currentLine, ARENA_EQUALS, ARENA_EQUALS_LEN, commaOrSpaceHash);
            mu.setArenaSize(G1GCParser.getProcessedSizeInKB(arenaSizeString));
        } catch (Exception e) {
            // Includes the MU's class so the log shows which section's arena value failed.
            s_logger.error("Failed to setAreanaSize(): " + mu.getClass() + " : " + getDetails(e));
        }
    }

    /**
     * Code (reserved=250070KB, committed=232434KB) (malloc=11814KB #31059)
     * (mmap: reserved=238256KB, committed=220620KB)
     */
    protected static void parseCode(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            CodeMU codeMemory = new CodeMU();
            setReservedCommitted(currentLine, codeMemory);

            // Fixed three-line layout: header, malloc, then mmap.
            currentLine = iterator.next();
            setMalloc(currentLine, codeMemory);

            currentLine = iterator.next();
            setMmapReservedCommitted(currentLine, codeMemory);

            nativeMemoryEvent.setCode(codeMemory);
        } catch (Exception e) {
            s_logger.error("Failed to parseCode: " + getDetails(e));
        }
    }

    /**
     * (reserved=135057KB, committed=6441KB) (malloc=5993KB #17152) (mmap:
     * reserved=129064KB, committed=448KB)
     */
    protected static void parseGC(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            GCMU gcMemory = new GCMU();
            setReservedCommitted(currentLine, gcMemory);

            // Same three-line layout as Code: header, malloc, mmap.
            currentLine = iterator.next();
            setMalloc(currentLine, gcMemory);

            currentLine = iterator.next();
            setMmapReservedCommitted(currentLine, gcMemory);
            nativeMemoryEvent.setGC(gcMemory);
        } catch (Exception e) {
            s_logger.error("Failed to parseGC: " + getDetails(e));
        }
    }

    /**
     * Compiler (reserved=1823026KB, committed=1468134KB) (malloc=1451513KB #6912)
     * (arena=371513KB #2699) Internal (reserved=397496KB, committed=341656KB)
     */
    protected static void parseCompiler(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            CompilerMU compilerMemory = new CompilerMU();
            setReservedCommitted(currentLine, compilerMemory);

            currentLine = iterator.next();
            setMalloc(currentLine, compilerMemory);

            // Compiler reports arena rather than mmap as its third line, so its MU gets an arena
            // size and no mmap values.
            currentLine = iterator.next();
            setAreanaSize(currentLine, compilerMemory);
            nativeMemoryEvent.setCompiler(compilerMemory);
        } catch (Exception e) {
            s_logger.error("Failed to parseCompiler: " + getDetails(e));
        }
    }

    /**
     * Internal (reserved=245092KB, committed=189369KB) (malloc=180172KB #50110)
     * (mmap: reserved=64920KB, committed=9197KB)
     */
    protected static void parseInternal(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            InternalMU internalMemory = new InternalMU();
            setReservedCommitted(currentLine, internalMemory);

            // Header, malloc and mmap, in that order, as with Code and GC.
            currentLine = iterator.next();
            setMalloc(currentLine, internalMemory);

            currentLine = iterator.next();
            setMmapReservedCommitted(currentLine, internalMemory);
            nativeMemoryEvent.setInternal(internalMemory);
        } catch (Exception e) {
            s_logger.error("Failed to parseInternal: " + getDetails(e));
        }
    }

    /**
     * Symbol (reserved=26585KB, committed=26585KB) (malloc=22898KB #62620) (arena=3687KB
     * #1)
     */
    protected static void parseSymbol(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            SymbolMU symbolMemory = new SymbolMU();
            setReservedCommitted(currentLine, symbolMemory);

            currentLine = iterator.next();
            setMalloc(currentLine, symbolMemory);

            // Like Compiler, the third line is arena, not mmap.
            currentLine = iterator.next();
            setAreanaSize(currentLine, symbolMemory);
            nativeMemoryEvent.setSymbol(symbolMemory);
        } catch (Exception e) {
            s_logger.error("Failed to parseSymbol: " + getDetails(e));
        }
    }

    /**
     * Native Memory Tracking (reserved=156286KB, committed=156286KB) (malloc=146088KB
     * #661) (tracking overhead=10197KB)
     */
    private static final int TRACKING_OVERHEAD_EQUALS_LEN = TRACKING_OVERHEAD_EQUALS.length();
    /**
     * Reads the header, malloc and a tracking overhead line. The overhead runs from its marker to
     * the closing bracket, for example (tracking overhead=10197KB).
     */
    protected static void parseNMT(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            NMTMU nmtMemory = new NMTMU();
            setReservedCommitted(currentLine, nmtMemory);

            currentLine = iterator.next();
            setMalloc(currentLine, nmtMemory);

            currentLine = iterator.next();
            String overheadSizeString = plough(currentLine, TRACKING_OVERHEAD_EQUALS, TRACKING_OVERHEAD_EQUALS_LEN, END_BRACE);
            nmtMemory.setTrackingOverheadSize(G1GCParser.getProcessedSizeInKB(overheadSizeString));
            nativeMemoryEvent.setNMT(nmtMemory);
        } catch (Exception e) {
            s_logger.error("Failed to parseNMT: " + getDetails(e));
        }
    }

    /**
     * Tracing (reserved=504KB, committed=504KB) (arena=504KB #2)
     */
    protected static void parseTracing(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            TracingMU trace = new TracingMU();
            setReservedCommitted(currentLine, trace);

            // Tracing has only an arena line after its header, with no malloc line, so two lines
            // are read.
            currentLine = iterator.next();
            setAreanaSize(currentLine, trace);
            nativeMemoryEvent.setTracing(trace);
        } catch (Exception e) {
            s_logger.error("Failed to parseTracing: " + getDetails(e));
        }
    }

    /**
     * Safepoint (reserved=1593KB, committed=1593KB) (mmap: reserved=1593KB,
     * committed=1593KB)
     */
    protected static void parseSafePoint(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            SafePointMU safePoint = new SafePointMU();
            setReservedCommitted(currentLine, safePoint);

            // Only an mmap line follows the Safepoint header.
            currentLine = iterator.next();
            setMmapReservedCommitted(currentLine, safePoint);
            nativeMemoryEvent.setSafePoint(safePoint);
        } catch (Exception e) {
            s_logger.error("Failed to parseSafePoint: " + getDetails(e));
        }
    }

    /**
     * Module (reserved=6690KB, committed=6690KB) (malloc=6690KB #36957)
     */
    protected static void parseModule(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            ModuleMU module = new ModuleMU();
            setReservedCommitted(currentLine, module);

            // Module, Synchronization, Serviceability and the other malloc-only sections read
            // exactly one line after the header.
            currentLine = iterator.next();
            setMalloc(currentLine, module);
            nativeMemoryEvent.setModule(module);
        } catch (Exception e) {
            s_logger.error("Failed to parseModule: " + getDetails(e));
        }
    }

    /**
     * Synchronization (reserved=114437KB, committed=114437KB) (malloc=114437KB
     * #29748)
     *
     */
    protected static void parseSynchronization(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            SynchronizationMU synchronization = new SynchronizationMU();
            setReservedCommitted(currentLine, synchronization);

            // The single malloc line may omit its count; setMalloc then ends the value at the
            // closing bracket.
            currentLine = iterator.next();
            setMalloc(currentLine, synchronization);
            nativeMemoryEvent.setSynchronization(synchronization);
        } catch (Exception e) {
            s_logger.error("Failed to parseSynchronization: " + getDetails(e));
        }
    }

    /**
     * Serviceability (reserved=242KB, committed=242KB) (malloc=242KB #319)
     *
     */
    protected static void parseServiceAbility(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            ServicabilityMU service = new ServicabilityMU();
            setReservedCommitted(currentLine, service);

            // A missing malloc line makes iterator.next() throw, and the ServicabilityMU is not
            // attached.
            currentLine = iterator.next();
            setMalloc(currentLine, service);
            nativeMemoryEvent.setServiceabilty(service);
        } catch (Exception e) {
            s_logger.error("Failed to parseServiceAbility: " + getDetails(e));
        }
    }

    /**
     * Metaspace (reserved=1165589KB, committed=1154405KB) (malloc=1108KB #16114)
     * (mmap: reserved=1164480KB, committed=1153296KB)
     *
     */
    protected static void parseMetaSpace(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            MetaspaceMU metaSpace = new MetaspaceMU();
            setReservedCommitted(currentLine, metaSpace);
            // Metaspace follows the header, malloc and mmap layout.
            currentLine = iterator.next();
            setMalloc(currentLine, metaSpace);

            currentLine = iterator.next();
            setMmapReservedCommitted(currentLine, metaSpace);
            nativeMemoryEvent.setMetaspace(metaSpace);
        } catch (Exception e) {
            s_logger.error("Failed to parseMetaSpace: " + getDetails(e));
        }
    }

    /**
     * Reads the Shared Class Space header and its single mmap line.
     */
    protected static void parseSharedClassSpace(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            SharedClassSpaceMU sharedClassSpace = new SharedClassSpaceMU();
            setReservedCommitted(currentLine, sharedClassSpace);
            currentLine = iterator.next();
            setMmapReservedCommitted(currentLine, sharedClassSpace);
            nativeMemoryEvent.setSharedClassSpace(sharedClassSpace);
        } catch (Exception e) {
            s_logger.error("Failed to parseMetaSpace: " + getDetails(e));
        }
    }

    /**
     * Reads the header and one malloc line. The match token has no space in the name, so the
     * header must be written as GCCardSet.
     */
    protected static void parseGCCardSet(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            GCCardSetMU gcCardSet = new GCCardSetMU();
            setReservedCommitted(currentLine, gcCardSet);
            currentLine = iterator.next();
            setMalloc(currentLine, gcCardSet);
            nativeMemoryEvent.setGcCardSet(gcCardSet);
        } catch (Exception e) {
            s_logger.error("Failed to parseMetaSpace: " + getDetails(e));
        }
    }

    /**
     * String Deduplication (reserved=4096KB, committed=4096KB) (malloc=4096KB #1)
     *
     */
    protected static void parseStringDeDuplication(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            StringDeDuplicationMU stringDuplication = new StringDeDuplicationMU();
            setReservedCommitted(currentLine, stringDuplication);
            // One malloc line follows the String Deduplication header.
            currentLine = iterator.next();
            setMalloc(currentLine, stringDuplication);
            nativeMemoryEvent.setStringDuplication(stringDuplication);
        } catch (Exception e) {
            s_logger.error("Failed to parseStringDeDuplication: " + getDetails(e));
        }
    }

    /**
     * Unknown (reserved=155588KB, committed=155588KB) (mmap: reserved=155588KB,
     * committed=155588KB)
     *
     */
    protected static void parseUnknown(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            UnknownMU unknown = new UnknownMU();
            setReservedCommitted(currentLine, unknown);

            // Unknown has only an mmap line after its header.
            currentLine = iterator.next();
            setMmapReservedCommitted(currentLine, unknown);
            nativeMemoryEvent.setUnknown(unknown);
        } catch (Exception e) {
            s_logger.error("Failed to parseUnknown: " + getDetails(e));
        }
    }

    /**
     * Object Monitors (reserved=2115KB, committed=2115KB) (malloc=2115KB #9257)
     *
     */
    protected static void parseObjectMonitors(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            ObjectMonitorsMU objMonitors = new ObjectMonitorsMU();
            setReservedCommitted(currentLine, objMonitors);

            // One malloc line follows the Object Monitors header.
            currentLine = iterator.next();
            setMalloc(currentLine, objMonitors);
            nativeMemoryEvent.setObjectMonitors(objMonitors);
        } catch (Exception e) {
            s_logger.error("Failed to parseObjectMonitors: " + getDetails(e));
        }
    }

    /**
     * Pooled Free Chunks (reserved=1755KB, committed=1755KB) (malloc=1755KB #6)
     */
    protected static void parsePooledFreeChunks(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            PooledFreeChunksMU pooledFreeChunks = new PooledFreeChunksMU();
            setReservedCommitted(currentLine, pooledFreeChunks);

            // One malloc line follows the Pooled Free Chunks header; parse may store the event
            // right after this section.
            currentLine = iterator.next();
            setMalloc(currentLine, pooledFreeChunks);
            nativeMemoryEvent.setPooledFreeChunks(pooledFreeChunks);
        } catch (Exception e) {
            s_logger.error("Failed to parsePooledFreeChunks: " + getDetails(e));
        }
    }

    /**
     * Memory Tracking (reserved=696KB, committed=696KB) (malloc=696KB #8534)
     */
    protected static void parseMemoryTracking(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            MemoryTrackingMU memoryTracking = new MemoryTrackingMU();
            setReservedCommitted(currentLine, memoryTracking);

            // One malloc line follows the Memory Tracking header.
            currentLine = iterator.next();
            setMalloc(currentLine, memoryTracking);
            nativeMemoryEvent.setMemoryTracking(memoryTracking);
        } catch (Exception e) {
            s_logger.error("Failed to parseMemoryTracking: " + getDetails(e));
        }
    }

    /**
     * Other (reserved=70821KB, committed=70821KB) (malloc=70821KB #21)
     */
    protected static void parseOthers(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            OtherMU otherMU = new OtherMU();
            setReservedCommitted(currentLine, otherMU);

            // One malloc line follows the Other header.
            currentLine = iterator.next();
            setMalloc(currentLine, otherMU);
            nativeMemoryEvent.setOtheMu(otherMU);
        } catch (Exception e) {
            s_logger.error("Failed to parseMemoryTracking: " + getDetails(e));
        }
    }

    /**
     * Reads only the header's reserved and committed values into an OtherMU. Unlike parseOthers,
     * it consumes no line from the iterator.
     */
    protected static void parseMemoryOtherMU(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            OtherMU otherMU = new OtherMU();
            setReservedCommitted(currentLine, otherMU);
            nativeMemoryEvent.setOtheMu(otherMU);
        } catch (Exception e) {
            s_logger.error("Failed to parseMemoryOtherMU: " + getDetails(e));
        }
    }

    /**
     * Arena Chunk (reserved=269KB, committed=269KB) (malloc=269KB)
     */
    protected static void parseArenaChunk(String currentLine, PeekingIterator<String> iterator, NativeMemoryEvent nativeMemoryEvent) {
        try {
            ArenaChunkMU arenaChunkMemory = new ArenaChunkMU();
            setReservedCommitted(currentLine, arenaChunkMemory);
            // The Arena Chunk malloc line may lack a count, as in (malloc=269KB), which setMalloc
            // ends at the closing bracket.
            currentLine = iterator.next();
            setMalloc(currentLine, arenaChunkMemory);
            nativeMemoryEvent.setArenaChunk(arenaChunkMemory);
        } catch (Exception e) {
            s_logger.error("Failed to parseArenaChunk: " + getDetails(e));
        }
    }

    /**
     * (reserved=993KB +13KB, committed=993KB +13KB)
     */
    private static void setReservedCommitted(String currentLine, MU memory) {

        try {
            // Terminators come from ploughReserved and ploughCommitted: a plain line ends reserved
            // at a comma and space and committed at the closing bracket. The diff form shown above
            // ends each value at the plus, and trim removes the trailing space.
            String reservedString = plough(currentLine, RESERVED_EQUALS, RESERVED_EQUALS_LEN, ploughReserved(currentLine)).trim();
            memory.setReserved(G1GCParser.getProcessedSizeInKB(reservedString));

            // Shares one try with reserved, so a failure on reserved leaves committed unset as
            // well.
            String committedString = plough(currentLine, COMMITTED_EQUALS, COMMITTED_EQUALS_LEN, ploughCommitted(currentLine)).trim();
            memory.setCommitted(G1GCParser.getProcessedSizeInKB(committedString));
        } catch (Exception e) {
            s_logger.error("Failed to setReservedCommitted: " + getDetails(e));
        }
    }

    /**
     * Chooses the reserved terminator from the diff signs on the line. It deletes the first minus,
     * then returns plus if any plus is present, a comma and space if no minus remains, and minus
     * otherwise. So (reserved=100KB -5KB, committed=90KB -5KB) keeps one minus and yields minus,
     * while a line with exactly one minus is treated as plain. A null line lands in the catch and
     * gets a comma and space.
     */
    private static String ploughReserved(String currentLine) {
        try {
            int firstDashIndex = currentLine.indexOf('-');
            if (firstDashIndex != -1) {
                // Removing one dash means a lone minus on the line is ignored; only a second dash
                // survives to the contains check below.
                currentLine = currentLine.substring(0, firstDashIndex) + currentLine.substring(firstDashIndex + 1);
            }
            if (currentLine.contains("+")) {
                return "+";
            }

            if (!currentLine.contains("-")) {
                return COMMA_SPACE;
            }
            return "-";

        } catch (Exception e) {
            s_logger.error("Failed to ploughReserved: " + getDetails(e));
            return COMMA_SPACE;
        }
    }

    /**
     * Makes the same decision as ploughReserved. The plain case and the failure case end the value
     * at the closing bracket, since committed is the last field in the bracket.
     */
    private static String ploughCommitted(String currentLine) {
        try {
            int firstDashIndex = currentLine.indexOf('-');
            if (firstDashIndex != -1) {
                currentLine = currentLine.substring(0, firstDashIndex) + currentLine.substring(firstDashIndex + 1);
            }
            if (currentLine.contains("+")) {
                return "+";
            }
            if (!currentLine.contains("-")) {
                return END_BRACE;
            }
            return "-";

        } catch (Exception e) {
            s_logger.error("Failed to ploughCommitted: " + getDetails(e));
            return END_BRACE;
        }
    }

    /**
     * (mmap: reserved=12599KB, committed=12599KB)
     */
    private static void setMmapReservedCommitted(String currentLine, MU memory) {
        try {
            // (mmap: reserved=12599KB, committed=12599KB) ends committed at the closing bracket;
            // when peak is on the line, it ends at a comma and space instead.
            String commaOrEndBrace = currentLine.contains(PEAK) ? COMMA_SPACE : END_BRACE;

            // Reserved always ends at a comma and space here; unlike setReservedCommitted, no diff
            // sign is considered.
            String mmapReservedString = plough(currentLine, RESERVED_EQUALS, RESERVED_EQUALS_LEN, COMMA_SPACE);
            memory.setMmapReserved(G1GCParser.getProcessedSizeInKB(mmapReservedString));

            String mmapCommittedString = plough(currentLine, COMMITTED_EQUALS, COMMITTED_EQUALS_LEN, commaOrEndBrace);
            memory.setMmapCommitted(G1GCParser.getProcessedSizeInKB(mmapCommittedString));

        } catch (Exception e) {
            // Logs the whole line so the failing section can be found; the MU's mmap fields stay
            // unset from the failing step on.
            s_logger.error("Failed in " + currentLine + " setMmapReservedCommitted:" + getBriefDetails(e));
        }
    }

    /**
     * (malloc=993KB #1)
     */
    private static void setMalloc(String currentLine, MU memory) {
        try {
            // (malloc=993KB #1) ends at the space and hash; (malloc=269KB), which has no count,
            // ends at the closing bracket.
            String spaceHashOrEndBrace = currentLine.contains(SPACE_HASH) ? SPACE_HASH : END_BRACE;
            String mallocSizeString = plough(currentLine, MALLOC_EQUALS, MALLOC_EQUALS_LEN, spaceHashOrEndBrace);
            memory.setMallocSize(G1GCParser.getProcessedSizeInKB(mallocSizeString));
        } catch (Exception e) {
            s_logger.error("Failed in " + currentLine + " setMalloc:" + getBriefDetails(e));
        }
    }

    /**
     * Section headers, each with the fragment that identifies it. Declaration order is the match
     * order in whatTypeOfLogLine, which matters where one token is contained in another header.
     * For example, native memory tracking (reserved contains memory tracking (reserved, and NMT is
     * listed first, so an NMT header is never classified as MEMORY_TRACKING.
     */
    private enum NativeMemoryLineType {
        /**
         * Matches any line containing total:, and as the first constant it wins over every other
         * token on such a line.
         */
        TOTAL("total:"),
        JAVAHEAP("java heap (reserved"),
        CLASS("class (reserved"),
        THREAD("thread (reserved"),
        CODE("code (reserved"),
        GC("gc (reserved"),
        COMPILER("compiler (reserved"),
        INTERNAL("internal (reserved"),
        SYMBOL("symbol (reserved"),
        NMT("native memory tracking (reserved"),
        ARENA_CHUNK("arena chunk (reserved"),
        GC_CARD_SET("gccardset (reserved"),
        SHARED_CLASS_SPACE("shared class space (reserved"),
        TRACING("tracing (reserved"),
        MODULE("module (reserved"),
        SAFEPOINT("safepoint (reserved"),
        SYNCHRONIZATION("synchronization (reserved"),
        /**
         * The only token with an uppercase letter; whatTypeOfLogLine lowercases tokens before
         * comparing, so it still matches.
         */
        SYNCHRONIZER("Synchronizer (reserved"),
        SERVICEABILITY("serviceability (reserved"),
        METASPACE("metaspace (reserved"),
        STRING_DEDUPLICATION("string deduplication (reserved"),
        UNKNOWN("unknown (reserved"),
        OBJECT_MONITORS("object monitors (reserved"),
        MEMORY_TRACKING("memory tracking (reserved"),
        POOLED_FREE_CHUNKS("pooled free chunks (reserved"),
        OTHER("other (reserved"),
        LOGGING("logging (reserved"),
		ARGUMENTS("arguments (reserved");


        /**
         * Read by whatTypeOfLogLine and, without lowercasing, by the presence scans in parse.
         */
        private String matchToken;

        NativeMemoryLineType(String matchToken) {
            this.matchToken = matchToken;
        }
    }

    /**
     * Lowercases the line and returns the first constant, in declaration order, whose lowercased
     * token occurs anywhere in it. Returns null for an invalid or unmatched line. Because matching
     * is by substring, leading text such as indentation before the section name does not prevent a
     * match.
     */
    private static NativeMemoryLineType whatTypeOfLogLine(String currentLine) {
        if (!StringUtil.isValid(currentLine)) {
            return null;
        }
        currentLine = currentLine.toLowerCase();
        for (NativeMemoryLineType nativeMemoryLineType : NativeMemoryLineType.values()) {
            try {
                // Lowercasing the token here keeps SYNCHRONIZER's capital letter from blocking a
                // match against the lowercased line.
                String tokenLower = nativeMemoryLineType.matchToken.toLowerCase();
                if (!currentLine.contains(tokenLower)) {
                    continue;
                }
                return nativeMemoryLineType;
            } catch (Exception e) {
                s_logger.error("Failed in whatTypeOfLogLine:" + getBriefDetails(e));
            }
        }
        return null;
    }
}
