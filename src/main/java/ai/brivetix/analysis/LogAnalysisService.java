package ai.brivetix.analysis;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.util.APIKeyBuilder;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service class for handling log file analysis operations.
 * Supports analysis of GC logs, thread dumps, and heap dumps.
 * 
 */
public class LogAnalysisService {
    
    /**
     * Not referenced by the methods here; responses are parsed with JsonParser.
     */
    private static final Logger logger = LogManager.getLogger(LogAnalysisService.class);
    private static final Gson gson = new Gson();
    
    private String apiKey;
    private String baseUrl;
    private int timeoutMs = 30 * 1000;  // 30 secs timeout for HTTP connection and reading from response stream
    private long maxFileSize;
    
    /**
     * Default constructor
     */
    public LogAnalysisService() {
    }
    
    /**
     * Constructor with custom timeout
     * @param timeoutMs timeout in milliseconds
     */
    public LogAnalysisService(int timeoutMs) {
        // Applies to both the connect timeout and the read timeout of every analysis call made by
        // this instance.
        this.timeoutMs = timeoutMs;
    }

    /**
     * Analyzes a log file based on the provided request.
     * Determines the appropriate analysis endpoint based on log file type and calls it.
     * 
     * @param analysisRequest the analysis request containing file and metadata
     * @param request http servlet request
     * @return analysis result containing findings and recommendations
     */
    public AnalysisResult analyzeLogFile(FileAnalysisRequest analysisRequest, HttpServletRequest request) {
        // Every failure below, including an oversized file or an unsupported type, is returned as
        // an error result rather than thrown to the caller.
        try {
            // Validate request
            if (!analysisRequest.isValidForAnalysis()) {
                logger.info("File not valid for analysis: " + analysisRequest.getFileName());
                return AnalysisResult.unknown(analysisRequest.getFileName(), "File type not supported for analysis");
            }

            // File size validation against the user's plan limits
            FileSizeValidationResult fileSizeValidationResult = validateFileSize(analysisRequest, request);
            if (!fileSizeValidationResult.isValid()) {
                // Thrown so the catch below turns the size message into an error result. The plan
                // limit is checked before any URL is built or connection opened.
                throw new IllegalStateException(fileSizeValidationResult.getMessage());
            }
            
            // Determine the appropriate analysis endpoint
            URL endpoint = getAnalysisEndpoint(analysisRequest.getLogType(), request);
            
            // Prepare headers for compression info passed from the FileAnalysisRequest
            String contentEncoding = analysisRequest.getCompressionType().getContentEncoding();
                        
            // The endpoint query carries the API key, so only its path is logged
            logger.info("Analyzing file: " + analysisRequest.getFileName() + 
                       ", type: " + analysisRequest.getLogType() +
                       ", compression: " + analysisRequest.getCompressionType() +
                       ", endpoint: " + endpoint.getPath());
            
            // The file bytes are sent as they are; the Content-Encoding header, when set, tells
            // the endpoint how to decode them.
            String response = callAnalysisAPI(endpoint, analysisRequest.getFilePart(), contentEncoding);
            return parseAnalysisResponse(response, analysisRequest.getLogType(), analysisRequest.getFileName());
            
        } catch (Exception e) {
            logger.error("Failed to analyze log file: " + analysisRequest.getFileName() + ", due to " + ExceptionUtil.getDetails(e));
            return AnalysisResult.error(analysisRequest.getLogType(), analysisRequest.getFileName(), 
                                      "Analysis failed - " + ExceptionUtil.getDetails(e), null, null);
        }
    }
    
    /**
     * Determines the appropriate analysis endpoint based on log file type.
     * 
     * @param logType the type of log file
     * @param request current HTTP servlet request
     * @return URL of the analysis endpoint
     * @throws IllegalArgumentException if log type is not supported
     */
    public URL getAnalysisEndpoint(LogFileType logType, HttpServletRequest request) {
        // The analysis request is posted back to this same server, using the incoming request's
        // scheme, local address, local port and context path. Any failure, including a null or unsupported type,
        // surfaces as one IllegalArgumentException with a fixed message.
        try {
            String apiKey = getAPIKey(request);
            String endpoint = "";
            switch (logType) {
                case GC_LOG:
                    endpoint = "/analyzeGC";
                    break;
                case THREAD_DUMP:
                    endpoint = "/fastthread-api";
                    break;
                case HEAP_DUMP:
                    endpoint = "/analyze-hd-api";
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported log type: " + logType);
            }
            URL url = new URL(request.getScheme(), request.getLocalAddr(), request.getLocalPort(),
                request.getContextPath() + endpoint + "?apiKey=" + apiKey);
            return url;
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to build analysis endpoint URL");
        }
    }    
    
    /**
     * Calls the analysis API endpoint to get analysis results.
     * 
     * @param url URL of the analysis API endpoint
     * @param filePart the file part
     * @param contentEncoding optional content encoding (can be null)
     * @return response body as a string
     * @throws IOException if an I/O error occurs
     */
    private String callAnalysisAPI(URL url, Part filePart, String contentEncoding) throws IOException {
        // The connection is disconnected in the finally block, whether the upload or the response
        // read fails.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Configure the connection
            connection.setRequestMethod("POST");
            // Must be set before getOutputStream(), or the request body cannot be written.
            connection.setDoOutput(true);
            connection.setConnectTimeout(this.timeoutMs);
            connection.setReadTimeout(this.timeoutMs);
            connection.setRequestProperty("Content-Type", "application/json");
            
            // Set Content-Encoding header if a content encoding is provided
            if (contentEncoding != null && !contentEncoding.isEmpty()) {
                connection.setRequestProperty("Content-Encoding", contentEncoding);
            }
            
            // Send file content
            try (InputStream inputStream = filePart.getInputStream();
                 OutputStream outputStream = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
            }
            
            // Handle response
            int responseCode = connection.getResponseCode();
            logger.info("Analysis API response code: " + responseCode);
            // Non-2xx bodies are read from the error stream and returned like success bodies, so
            // fault JSON reaches parseAnalysisResponse.
            try (InputStream responseStream = responseCode >= 200 && responseCode < 300 ? 
                    connection.getInputStream() : connection.getErrorStream()) {
                
                // Read response bytes
                byte[] responseBytes = this.readAllBytes(responseStream);
                String responseBody = new String(responseBytes, StandardCharsets.UTF_8);
                // Only the first 200 characters are logged; shorter bodies are logged whole.
                logger.info("Analysis API response body: " + responseBody.substring(0, Math.min(200, responseBody.length())));
                return responseBody;
            }
        } finally {
            connection.disconnect();
        }
    }
    
    /**
     * Parses the analysis response from the API and converts it to an AnalysisResult object.
     * 
     * @param responseBody the response body from the API
     * @param logType the type of log file that was analyzed
     * @param fileName the name of the analyzed file
     * @return AnalysisResult object containing parsed information
     */
    public AnalysisResult parseAnalysisResponse(String responseBody, LogFileType logType, String fileName) {
        try {
            // Parse the JSON response
            JsonElement jsonElement = JsonParser.parseString(responseBody);
            if (!jsonElement.isJsonObject()) {
                return AnalysisResult.error(logType, fileName, "Invalid response format", null, null);
            }
            JsonObject jsonResponse = jsonElement.getAsJsonObject();
            
            // Check for error response format
            if (jsonResponse.has("responseId") && jsonResponse.has("fault") && jsonResponse.has("isSuccess")) {
                String responseId = jsonResponse.get("responseId").getAsString();
                boolean isSuccess = jsonResponse.get("isSuccess").getAsBoolean();
                
                if (!isSuccess && jsonResponse.has("fault")) {
                    JsonObject faultObj = jsonResponse.getAsJsonObject("fault");
                    String reason = faultObj.has("reason") ? faultObj.get("reason").getAsString() : "Unknown error";
                    String details = faultObj.has("details") ? faultObj.get("details").getAsString() : "";
                    
                    AnalysisResult.Fault fault = new AnalysisResult.Fault(reason, details);
                    return AnalysisResult.error(logType, fileName, reason, responseId, fault);
                }
            }
            
            // Generic parsing for different log types
            String logDisplayName = logType.getDisplayName();
            boolean success = jsonResponse != null;
            
            String summary = logDisplayName + (success ? " analysis completed successfully" : " analysis failed");
            String details = success ? "Detailed analysis results available in JSON format: " + responseBody : logDisplayName + " analysis failed";
            // The problem field, if present, becomes the recommendations text. Objects and arrays
            // come back as JSON text.
            String recommendations = extractJsonField(jsonResponse, "problem",
                "Review the analysis for specific recommendations");
            
            // Determine severity based on content
            String severity = success && Boolean.parseBoolean(extractJsonField(jsonResponse, "isProblem", "false"))
                ? "Problem found" : "No problem found";
            
            logger.info("Successfully parsed analysis response for " + fileName + ": " + summary);
            // The whole parsed JSON is kept in the result next to the derived summary fields.
            return AnalysisResult.success(logType, fileName, summary, details, recommendations, severity, jsonElement);
            
        } catch (Exception e) {
            logger.error("Error parsing analysis response - " + ExceptionUtil.getDetails(e));
            return AnalysisResult.error(logType, fileName, "Failed to parse analysis response: " + e.getMessage(), null, null);
        }
    }
    
    /**
     * Extracts a field value from JSON object with fallback default.
     */
    private String extractJsonField(JsonObject json, String fieldName, String fallback) {
        // Absent and JSON null fields both give the fallback. Strings come back without quotes.
        if (json.has(fieldName) && !json.get(fieldName).isJsonNull()) {
            JsonElement element = json.get(fieldName);
            if (element.isJsonPrimitive()) {
                return element.getAsString();
            } else {
                return element.toString();
            }
        }
        return fallback;
    }

    /**
     * Reads all remaining bytes from the given stream.
     * @param inputStream the input stream to read from
     * @return array of bytes read from the stream
     * @throws IOException if an I/O error occurs
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        // Each read copies everything gathered so far into a new array. An empty stream gives an
        // empty array.
        byte[] buffer = new byte[8192];
        byte[] result = new byte[0];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            byte[] newResult = new byte[result.length + bytesRead];
            System.arraycopy(result, 0, newResult, 0, result.length);
            System.arraycopy(buffer, 0, newResult, result.length, bytesRead);
            result = newResult;
        }
        return result;
    }    

    /**
     * Validates the file size against the user's plan limits.
     * 
     * @param analysisRequest the request containing file details
     * @param request the HTTP servlet request
     * @return FileSizeValidationResult containing validation result and message
     */
    public FileSizeValidationResult validateFileSize(FileAnalysisRequest analysisRequest, HttpServletRequest request) {
        try {
            long uploadLimit = 0;
            // Heap dumps use the HDS3FormBuilder limits, chosen by whether the file is
            // compressed. GC logs and thread dumps use the plan's permitted upload size.
            if (LogFileType.HEAP_DUMP == analysisRequest.getLogType()) {
                // heap dump limit depends on whether the file is compressed
                uploadLimit = (analysisRequest.getCompressionType() == null
                    || analysisRequest.getCompressionType().getContentEncoding() == null
                    || analysisRequest.getCompressionType().getContentEncoding().isEmpty()) ? 
                    HDS3FormBuilder.EDITION_LIMIT : HDS3FormBuilder.EDITION_LIMIT_COMPRESSED;
            } else {
                // gc and tda
                uploadLimit = AppOffering.permittedUploadSize(request);
            }
            
            long fileSize = analysisRequest.getFileSize();

            if (fileSize > uploadLimit) {
                // Sizes are shown in whole MB, rounded down: a 1,600,000,000-byte file shows as
                // 1,525 MB.
                return FileSizeValidationResult.error(
                    String.format("Uploaded file size (%,d MB) exceeds the allowed limit of %,d MB.",
                                fileSize / (1024 * 1024), uploadLimit / (1024 * 1024)));
            }

            return FileSizeValidationResult.ok();
            
        } catch (Exception e) {
            logger.error("Failed to validate the file size - " + ExceptionUtil.getDetails(e));
            return FileSizeValidationResult.error("Unable to validate file size due to an internal error - " + e.getMessage());
        }
    }
    
    /**
     * For YC or YCC the key is read from the incoming request; otherwise it is the user number
     * from the license.
     */
    private String getAPIKey(HttpServletRequest request) {
        App app = App.getApp();
        if (App.YC == app || App.YCC == app) {
            return YCReceiverServlet.getAPIKey(request);
        }
        return APIKeyBuilder.getUserNoFromLicense();
    }
}
