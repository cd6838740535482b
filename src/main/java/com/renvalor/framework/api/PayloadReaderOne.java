/*
 * Turns an API request body into a file on disk or a list of lines. readPayload picks the source
 * (a handed-on Part, the first file of a multipart form, or the raw body) and resolves the file
 * name. getContentEncoding chooses decompression from the Content-Encoding header or the name, and
 * the data is then written through HttpUncompressUtilFile or decoded into memory. Unsupported
 * formats and multipart failures surface as IllegalStateException, which APIServlet passes to the
 * client as the reason.
 */
package com.renvalor.framework.api;

import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpUncompressUtilFile;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UnCompressUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;

/**
 * Reads the payload of an API request: the raw body or the file of a multipart form, uncompressed
 * as its Content-Encoding header or file extension says (zip, gz, tar.gz).
 */
public class PayloadReaderOne {

    public enum Mode {
        /** Lines kept in memory (content). */
        READ_TO_MEMORY,
        /** Written to a file under the upload dir (path). */
        WRITE_TO_DISK,
        /** Left unread for the servlet itself. */
        DO_NOT_READ
    }

    /**
     * Starts with a space because it is appended to the rejected type, e.g. "abc" becomes "abc
     * compressed format is not supported. Supported formats: ...".
     */
    public static final String UNSUPPORTED_ENCODING = " compressed format is not supported. Supported formats: "
            + ContentEncoding.getSupportedEncodings();

    public static boolean isFileSupported(String fileName) {
        return !UnCompressUtil.isUnsupportedCompressedFormat(fileName);
    }

    /**
     * The encoding named by the Content-Encoding header, else by the file's extension; null for
     * an uncompressed payload. An unsupported compressed format throws IllegalStateException.
     */
    public static ContentEncoding getContentEncoding(HttpServletRequest request, String fileName) {
        String header = request.getHeader("Content-Encoding");
        if (StringUtil.isValid(header)) {
            // The HTTP token "gzip" is turned into GZ's file extension because fromType is given
            // extensions here; any other header value is looked up as written.
            String type = "gzip".equalsIgnoreCase(header.trim()) ? ContentEncoding.GZ.fileExtension() : header.trim();
            ContentEncoding encoding = ContentEncoding.fromType(type);
            // "identity" means no compression and yields null; any other unknown value is refused
            // before the body is read.
            if (encoding == null && !"identity".equalsIgnoreCase(type)) {
                throw new IllegalStateException(type + UNSUPPORTED_ENCODING);
            }
            return encoding;
        }
        // A header, when present, wins over the file name; with neither, the payload counts as
        // uncompressed.
        if (fileName == null) {
            return null;
        }
        if (!isFileSupported(fileName)) {
            throw new IllegalStateException(fileName.substring(fileName.lastIndexOf('.') + 1) + UNSUPPORTED_ENCODING);
        }
        String lower = fileName.toLowerCase();
        // Checked before the last extension, which alone would read "backup.tar.gz" as plain gz.
        if (lower.endsWith(".tar.gz")) {
            return ContentEncoding.TAR_GZ;
        }
        // Otherwise the text after the last dot is looked up, so "gc.LOG.zip" uses "zip"; a name
        // without a dot counts as uncompressed.
        return lower.contains(".") ? ContentEncoding.fromType(lower.substring(lower.lastIndexOf('.') + 1)) : null;
    }

    /** Name of the file sent in a multipart form, or null. */
    public static String getFileNameFromPart(HttpServletRequest request) {
        Part part = filePart(request);
        return part == null ? null : part.getSubmittedFileName();
    }

    private static Part filePart(HttpServletRequest request) {
        // a servlet handing a web upload to another one passes the file as the attribute "part"
        Object handedOn = request.getAttribute("part");
        if (handedOn instanceof Part) {
            return (Part) handedOn;
        }
        String contentType = request.getContentType();
        // A request that isn't multipart returns null, so the raw body is read instead.
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
            return null;
        }
        try {
            for (Part part : request.getParts()) {
                // Form fields have no submitted file name, so the first part that has one is taken
                // as the upload; further files are ignored.
                if (part.getSubmittedFileName() != null) {
                    return part;
                }
            }
        } catch (Exception e) {
            // Wrapped as IllegalStateException so APIServlet reports the cause to the client
            // instead of the generic failure text.
            throw new IllegalStateException("Failed to read the multipart payload: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * keepCompressed true stores the payload as sent; fileName, when given, names it (otherwise
     * the request attribute fileNameAsIs, the parameter fileName or the form's file name).
     * WRITE_TO_DISK writes to the request attribute filePathAsIs when set.
     */
    public static FileIdentifier readPayload(HttpServletRequest request, Mode mode, boolean keepCompressed, String fileName) throws IOException {
        if (mode == Mode.DO_NOT_READ) {
            // Nothing is read and no name is resolved; the given fileName is handed back as it is.
            return new FileIdentifier(null, fileName, null);
        }
        Part part = filePart(request);
        String name = fileName;
        // Name order: the fileName argument, the fileNameAsIs attribute, the fileName parameter,
        // then the form file's name; the first one StringUtil.isValid accepts wins.
        if (!StringUtil.isValid(name)) {
            name = (String) request.getAttribute("fileNameAsIs");
        }
        if (!StringUtil.isValid(name)) {
            name = request.getParameter("fileName");
        }
        if (!StringUtil.isValid(name) && part != null) {
            name = part.getSubmittedFileName();
        }
        // The encoding is settled before the stream opens, so an unsupported format is refused
        // without reading the body.
        ContentEncoding encoding = keepCompressed ? null : getContentEncoding(request, name);
        // try-with-resources closes the stream in both modes, which is why readBinaryPayload is
        // told not to close it.
        try (InputStream in = part != null ? part.getInputStream() : request.getInputStream()) {
            if (mode == Mode.WRITE_TO_DISK) {
                String path = (String) request.getAttribute("filePathAsIs");
                if (!StringUtil.isValid(path)) {
                    // Without a preset path or a usable name, the file is named payload.txt within
                    // the path FileUtil generates.
                    path = FileUtil.generateFilePath(StringUtil.isValid(name) ? name : "payload.txt");
                }
                readBinaryPayload(encoding, in, new HttpUncompressUtilFile(path), Boolean.FALSE);
                // Content stays null here, so APIServlet reads the lines back from path.
                return new FileIdentifier(path, name, null);
            }
            // The whole uncompressed body is held in memory and decoded as UTF-8.
            String content = new String(IOUtils.toByteArray(uncompressed(encoding, in)), StandardCharsets.UTF_8);
            // Splitting on \r?\n handles both line endings, and String.split drops trailing empty
            // lines: "a\r\nb\n\n" gives ["a", "b"].
            return new FileIdentifier(null, name, new ArrayList<>(Arrays.asList(content.split("\\r?\\n"))));
        }
    }

    public static void readBinaryPayload(ContentEncoding encoding, InputStream in, HttpUncompressUtilFile target, Boolean closeStream) throws IOException {
        try {
            // The encoding arrives as chosen: null for uncompressed payloads and for
            // keepCompressed ones.
            target.uncompress(encoding, in);
        } finally {
            // Only an explicit TRUE closes the stream; callers that own it through
            // try-with-resources pass FALSE.
            if (Boolean.TRUE.equals(closeStream)) {
                in.close();
            }
        }
    }

    private static InputStream uncompressed(ContentEncoding encoding, InputStream in) throws IOException {
        if (encoding == ContentEncoding.GZ) {
            return new GZIPInputStream(in);
        }
        if (encoding == ContentEncoding.ZIP) {
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
            ZipEntry entry;
            // Folder entries are skipped up to the first file entry. The stream then reads only
            // that entry, so a zip with several files yields just the first.
            while ((entry = zin.getNextEntry()) != null && entry.isDirectory()) {
                // skip folders
            }
            if (entry == null) {
                // An empty zip, or one holding only folders, leaves entry null.
                throw new IOException("The zip holds no file");
            }
            return zin;
        }
        if (encoding != null) {
            // Any other encoding, TAR_GZ included, is refused for in-memory reads; only gzip, zip
            // and plain bodies are decoded here.
            throw new IllegalStateException(encoding.fileExtension() + UNSUPPORTED_ENCODING);
        }
        return in;
    }
}
