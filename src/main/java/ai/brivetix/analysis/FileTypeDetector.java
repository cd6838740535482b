package ai.brivetix.analysis;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator;
import com.renvalor.fastthread.parser.NewThreadDumpParser;
import com.renvalor.util.ExceptionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Detects the type of uploaded files and their compression format.
 */
public class FileTypeDetector {
    
    private static final Logger logger = LogManager.getLogger(FileTypeDetector.class);
    
    // Regex patterns for content detection
    private static final Pattern GC_LOG_PATTERN = Pattern.compile(
        "\\b(GC|Full GC|ParNew|ConcurrentMarkSweep|G1|ZGC|Shenandoah|GC\\(|Full GC\\(|GC\\(Allocation Failure\\))\\b.*\\b\\d+\\s*ms\\b", 
        Pattern.CASE_INSENSITIVE
    );
    
    /**
     * Matching is case-insensitive, so any standalone "waiting" or "blocked" word in ordinary text
     * matches.
     */
    private static final Pattern THREAD_DUMP_PATTERN = Pattern.compile(
        "\\b(Full thread dump|Thread dump|Deadlock|BLOCKED|WAITING|TIMED_WAITING|java\\.lang\\.Thread\\.State|Thread-\\d+|\\\"main\\\"|\\\"Reference Handler\\\")\\b", 
        Pattern.CASE_INSENSITIVE
    );
    
    
    
    /**
     * Detects both log type and compression type for a single file.
     * 
     * @param filePart the Part containing the file
     * @return FileAnalysisRequest with detected types and metadata
     */
    public FileAnalysisRequest detectFileTypeAndCompression(Part filePart) {
        // Any exception yields UNKNOWN with NONE compression. The fallback still calls the
        // FileAnalysisRequest constructor, which reads from filePart.
        try {
            String fileName = getSubmittedFileName(filePart);
            // Only the text after the last dot is used, except that "gc.tar.gz" gives ".tar.gz"
            // and is detected as TAR_GZ. Lowercasing lets ".GZ" match.
            String extension = getFileExtension(fileName).toLowerCase();
            
            // Step 1: Detect compression type
            CompressionType compressionType = detectCompressionType(extension);
            
            // Step 2: Extract content and detect log type
            LogFileType logType = detectLogFileType(extension, filePart);
            
            logger.info("File type detection completed: fileName='" + fileName + 
                       "', extension='" + extension + "', logType=" + logType + 
                       ", compression=" + compressionType);
            
            return new FileAnalysisRequest(filePart, logType, compressionType);
            
        } catch (Exception e) {
            logger.error("Failed to detect file type and compression - " + ExceptionUtil.getBriefDetails(e));
            return new FileAnalysisRequest(filePart, LogFileType.UNKNOWN, CompressionType.NONE);
        }
    }
    
    /**
     * Same detection for a file already read into memory (only its first 50KB are examined).
     */
    public FileAnalysisRequest detectFileTypeAndCompression(String fileName, long size, byte[] content) {
        String extension = getFileExtension(fileName).toLowerCase();
        FileAnalysisRequest request = new FileAnalysisRequest();
        request.setFileName(fileName);
        request.setFileSize(size);
        request.setCompressionType(detectCompressionType(extension));
        List<String> lines = new ArrayList<>();
        for (String line : new String(content, 0, Math.min(content.length, 50 * 1024), StandardCharsets.UTF_8).split("\\R")) {
            lines.add(line);
        }
        if (isThreadDump(lines)) {
            request.setLogType(LogFileType.THREAD_DUMP);
        } else if (isGCLog(lines)) {
            request.setLogType(LogFileType.GC_LOG);
        } else if (extension.equals(".hprof") || extension.equals(".bin") || extension.equals(".phd")) {
            request.setLogType(LogFileType.HEAP_DUMP);
        } else {
            request.setLogType(LogFileType.UNKNOWN);
        }
        return request;
    }

    /**
     * Detects the compression type based on file extension.
     * 
     * @param extension the file extension
     * @return the detected CompressionType
     */
    private CompressionType detectCompressionType(String extension) {
        // Check for supported compression formats based on extension
        switch (extension) {
            case ".zip":
                return CompressionType.ZIP;
            case ".gz":
            case ".pigz":
                return CompressionType.GZIP;
            case ".7z":
                return CompressionType.SEVEN_Z;
            case ".xz":
                return CompressionType.XZ;
            case ".z":
                return CompressionType.Z;
            case ".lzma":
                return CompressionType.LZMA;
            case ".deflate":
                return CompressionType.DEFLATE;
            case ".sz":
                return CompressionType.SZ;
            case ".lz4":
                return CompressionType.LZ4;
            case ".zstd":
                return CompressionType.ZSTD;
            case ".bz2":
                return CompressionType.BZ2;
            case ".tgz":
                return CompressionType.TGZ;
            case ".tar":
                return CompressionType.TAR;
            case ".tar.gz":
                return CompressionType.TAR_GZ;
            default:
                return CompressionType.NONE;
        }
    }
    
    /**
     * Detects the log file type by extracting content.
     * 
     * @param extension the file extension
     * @param filePart the file part to analyze
     * @return the detected LogFileType
     */
    private LogFileType detectLogFileType(String extension, Part filePart) {
        try {
            // Extract content by reading the file Part directly
            List<String> content = extractFileLines(filePart);
            
            // Analyze content to determine log type
            if (isThreadDump(content)) {
                return LogFileType.THREAD_DUMP;
            }
            
            if (isGCLog(content)) {
                return LogFileType.GC_LOG;
            }
            
            // Check for heap dump by extension
            if (extension.equals(".hprof") || extension.equals(".bin") || extension.equals(".phd")) {
                return LogFileType.HEAP_DUMP;
            }
            
        } catch (Exception e) {
            // A read failure here ends as UNKNOWN, even for a heap-dump extension.
            logger.error("Failed to detect log file - " + ExceptionUtil.getDetails(e));
        }
        
        return LogFileType.UNKNOWN;
    }
    
    /**
     * Checks if the content represents a GC log using the GC log parser.
     * 
     * @param lines the content lines to analyze
     * @return true if it's a GC log, false otherwise
     */
    private boolean isGCLog(List<String> lines) {
        try {
            // Try parsing with the GC log parser
            DiamondGCParserOrchestrator orchestrator = new DiamondGCParserOrchestrator();
            
            // Try to parse the content as GC logs
            GCLog gcLog = null;
            try {
                // A parser exception is swallowed, and detection falls through to the pattern
                // checks.
                gcLog = orchestrator.parse(lines, null, null);
            } catch (Exception e) {
                // If parsing fails, it's likely not a GC log
            }
            
            // Check if we got valid GC events
            if (gcLog != null) {
                if (gcLog.getGcEvents() != null && !gcLog.getGcEvents().isEmpty()) {
                    return Boolean.TRUE;
                }
                // A non-null parser type alone counts as a GC log, even when no events were
                // parsed.
                if (gcLog.getParserType() != null) {
                    return Boolean.TRUE;
                }
            }
            
            // Fallback to pattern matching if parser doesn't work
            String line = String.join(System.lineSeparator(), lines);
            
            // Check for GC log patterns
            if (GC_LOG_PATTERN.matcher(line).find()) {
                return Boolean.TRUE;
            }
            
            // Check for common GC log indicators
            if (line.contains("GC") && line.contains("ms")) {
                return Boolean.TRUE;
            }
            
        } catch (Exception e) {
            // Any exception is reported as "not a GC log" without the cause.
            logger.error("Failed to detect GC log file");
        }
        
        return Boolean.FALSE;
    }
    
    /**
     * Checks if the content represents a thread dump using the thread dump parser.
     * 
     * @param lines the content lines to analyze
     * @return true if it's a thread dump, false otherwise
     */
    private boolean isThreadDump(List<String> lines) {
        try {
            String line = String.join(System.lineSeparator(), lines);
            // Use the thread dump parser to detect the start of a thread dump
            boolean istd = false;
            try {
                // The whole joined text is passed, not a single line.
                istd = NewThreadDumpParser.isNewThreadDumpStart(line);
            } catch (Exception e) {
                // If parsing fails, it's likely not a thread dump
            }
            if (istd) {
                return Boolean.TRUE;
            }
            // Fallback to pattern matching if parser doesn't work
            // Check for thread dump patterns
            if (THREAD_DUMP_PATTERN.matcher(line).find()) {
                return Boolean.TRUE;
            }
            
            // Check for common thread dump indicators
            if (line.contains("Thread") && line.contains("State")) {
                return Boolean.TRUE;
            }
            
        } catch (Exception e) {
            logger.error("Failed to detect thread dump file");
        }
        
        return Boolean.FALSE;
    }
    
    /**
     * Detects file type using content pattern matching as a fallback method.
     * 
     * @param content the file content to analyze
     * @return the detected LogFileType based on content patterns
     */
    private LogFileType detectByContentPatterns(String content) {
        // Here the GC pattern is checked before the thread-dump pattern, an order that differs
        // from the thread-then-GC sequence used above.
        try {
            // Check for GC log patterns
            if (GC_LOG_PATTERN.matcher(content).find()) {
                logger.info("Detected GC log by content patterns");
                return LogFileType.GC_LOG;
            }
            
            // Check for thread dump patterns
            if (THREAD_DUMP_PATTERN.matcher(content).find()) {
                logger.info("Detected thread dump by content patterns");
                return LogFileType.THREAD_DUMP;
            }
            
            // Additional heuristics
            if (content.contains("GC") && content.contains("ms")) {
                logger.info("Detected GC log by heuristics");
                return LogFileType.GC_LOG;
            }
            
            if (content.contains("Thread") && content.contains("State")) {
                logger.info("Detected thread dump by heuristics");
                return LogFileType.THREAD_DUMP;
            }
            
            logger.info("Could not determine file type by content patterns");
            return LogFileType.UNKNOWN;
            
        } catch (Exception e) {
            logger.error("Failed to detect file type by content patterns - " + ExceptionUtil.getDetails(e));
            return LogFileType.UNKNOWN;
        }
    }
    
    /**
     * Extracts file content as a string for parsing.
     * 
     * @param filePart the file part to extract content from
     * @return the extracted content as a string
     * @throws IOException if reading the file fails
     */
    private String extractFileContent(Part filePart) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(filePart.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder content = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            int bytesRead = 0;
            // bytesRead counts chars, not UTF-8 bytes.
            int maxBytes = 50 * 1024; // 50KB threshold
            
            // Reads whole chunks, so the last chunk may go past the threshold
            while ((read = reader.read(buffer)) != -1 && bytesRead < maxBytes) {
                content.append(buffer, 0, read);
                bytesRead += read;
            }
            
            return content.toString();
        }
    }
    
    /**
     * Extracts file content as a List<String> for parsing.
     * Optimized to read only the first 50KB efficiently.
     * 
     * @param filePart the file part to extract content from
     * @return the extracted content as a list of strings
     * @throws IOException if reading the file fails
     */
    private List<String> extractFileLines(Part filePart) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(filePart.getInputStream(), StandardCharsets.UTF_8))) {
            List<String> lines = new ArrayList<>();
            String line;
            int bytesRead = 0;
            int maxBytes = 50 * 1024; // 50KB threshold
            
            // readLine strips line terminators, so the separator length is added back to the count
            // below.
            while ((line = reader.readLine()) != null && bytesRead < maxBytes) {
                // The count uses the UTF-8 length plus the platform separator (1 byte on Unix, 2
                // on Windows). A first line longer than 51200 bytes yields an empty list.
                int lineBytes = line.getBytes(StandardCharsets.UTF_8).length + System.lineSeparator().getBytes().length;
                if (bytesRead + lineBytes > maxBytes) {
                    break; // Stop before adding line if it would exceed limit
                }
                lines.add(line);
                bytesRead += lineBytes;
            }
            
            return lines;
        }
    }
    
    /**
     * Extracts the file extension from the filename.
     * 
     * @param fileName the filename
     * @return the file extension (including the dot)
     */
    private String getFileExtension(String fileName) {
        // A name with no dot gives "", which means NONE compression and no heap-dump match. A name
        // like ".bashrc" returns the whole name.
        if (fileName != null && fileName.toLowerCase().endsWith(".tar.gz")) {
            return fileName.substring(fileName.length() - ".tar.gz".length());
        }
        if (fileName != null && fileName.lastIndexOf('.') != -1) {
            return fileName.substring(fileName.lastIndexOf('.'));
        }
        return "";
    }
    
    /**
     * Extracts the submitted filename from a Part.
     * 
     * @param part the Part to extract filename from
     * @return the extracted filename
     */
    private String getSubmittedFileName(Part part) {
        // This uses the same parsing as FileAnalysisRequest, so both report the same name for a
        // given Part.
        String header = part.getHeader("content-disposition");
        if (header == null) {
            return "unknown";
        }
        for (String partCd : header.split(";")) {
            partCd = partCd.trim();
            if (partCd.startsWith("filename")) {
                return partCd.substring(partCd.indexOf('=') + 1).replace("\"", "");
            }
        }
        return "unknown";
    }
}
