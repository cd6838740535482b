/*
 * Tests PayloadReaderOne on request bodies. A helper gzips a two-line text and marks the request
 * with Content-Encoding gzip. The same body is read once into memory as lines and once to a file
 * named by a request attribute. The file-name filter is checked too, and so is the
 * IllegalStateException raised for an unknown Content-Encoding.
 */
package com.renvalor.framework.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.entity.FileIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Payloads of the analysis APIs: a gzip body is uncompressed, in memory or to a file; an
 * unsupported compression is refused.
 */
class PayloadReaderOneTest {
    private static final String LOG = "line one\nline two";

    private static MockHttpServletRequest gzipRequest() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream before toByteArray writes the gzip trailer; reading the bytes
        // earlier would give a truncated body.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(LOG.getBytes(StandardCharsets.UTF_8));
        }
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");
        request.addHeader("Content-Encoding", "gzip");
        request.setContent(bytes.toByteArray());
        return request;
    }

    @Test
    void gzipBodyIsReadToMemoryAndToDisk() throws Exception {
        FileIdentifier inMemory = PayloadReaderOne.readPayload(gzipRequest(), PayloadReaderOne.Mode.READ_TO_MEMORY, false, null);
        // The uncompressed text is split at its newline into two lines.
        assertEquals(Arrays.asList("line one", "line two"), inMemory.getContent());

        MockHttpServletRequest request = gzipRequest();
        File file = File.createTempFile("payload", ".txt");
        file.deleteOnExit();
        // The output file is named through the filePathAsIs attribute, and the returned path
        // equals it.
        request.setAttribute("filePathAsIs", file.getPath());
        FileIdentifier onDisk = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.WRITE_TO_DISK, false, null);
        assertEquals(file.getPath(), onDisk.getPath());
        // On disk the text is byte-for-byte the original, with its inner newline kept and nothing
        // appended.
        assertEquals(LOG, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void unsupportedCompressionIsRefused() {
        // Support is decided from the file name alone: .7z is refused and .gz is accepted.
        assertFalse(PayloadReaderOne.isFileSupported("dump.7z"));
        assertTrue(PayloadReaderOne.isFileSupported("gc.log.gz"));
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");
        request.addHeader("Content-Encoding", "br");
        // An encoding of br is refused, and the exception message ends with the
        // UNSUPPORTED_ENCODING text.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> PayloadReaderOne.getContentEncoding(request, null));
        assertTrue(e.getMessage().endsWith(PayloadReaderOne.UNSUPPORTED_ENCODING));
    }
}
