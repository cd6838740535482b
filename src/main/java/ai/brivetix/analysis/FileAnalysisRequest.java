package ai.brivetix.analysis;

import javax.servlet.http.Part;

/**
 * Represents a file analysis request with metadata.
 * This class encapsulates the file information and analysis parameters.
 */
public class FileAnalysisRequest {
    
    private Part filePart;
    private String fileName;
    private LogFileType logType;
    private CompressionType compressionType;
    private long fileSize;
    
    // Default constructor
    public FileAnalysisRequest() {}
    
    // Constructor with all fields
    public FileAnalysisRequest(Part filePart, LogFileType logType, CompressionType compressionType) {
        // filePart must be non-null because the header and size are read from it here. fileName
        // and fileSize are captured once, so a later setFilePart does not refresh them.
        this.filePart = filePart;
        this.fileName = getSubmittedFileName(filePart);
        this.logType = logType;
        this.compressionType = compressionType;
        this.fileSize = filePart.getSize();
    }
    
    // Getters
    public Part getFilePart() { return filePart; }
    public String getFileName() { return fileName; }
    public LogFileType getLogType() { return logType; }
    public CompressionType getCompressionType() { return compressionType; }
    public long getFileSize() { return fileSize; }
    
    /**
     * Checks if the file is compressed.
     * 
     * @return true if compressed, false otherwise
     */
    public boolean isCompressed() {
        // After the no-argument constructor, compressionType is null, and this throws until it is
        // set.
        return compressionType.isCompressed();
    }
    
    /**
     * Checks if the file type is supported for analysis.
     * 
     * @return true if supported, false otherwise
     */
    public boolean isValidForAnalysis() {
        // Only UNKNOWN is rejected, so a null logType counts as valid.
        return logType != LogFileType.UNKNOWN;
    }
    
    /**
     * Extracts the submitted filename from a Part.
     * 
     * @param part the Part to extract filename from
     * @return the extracted filename
     */
    private String getSubmittedFileName(Part part) {
        // The parameters are split on ';' and the first one starting with "filename" wins. Its
        // value is everything after the first '=', with quotes removed. For example, `form-data;
        // name="file"; filename="gc.log"` gives gc.log. With no header or no such parameter, the
        // result is "unknown".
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
    
    // Setters
    public void setFilePart(Part filePart) { this.filePart = filePart; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public void setLogType(LogFileType logType) { this.logType = logType; }
    public void setCompressionType(CompressionType compressionType) { this.compressionType = compressionType; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    
    @Override
    public String toString() {
        return String.format("FileAnalysisRequest{fileName='%s', logType=%s, compressionType=%s, fileSize=%d}", 
                           fileName, logType, compressionType, fileSize);
    }
}
