/*
 * Decompresses an uploaded payload into one file at a fixed path. uncompress picks the decoder
 * from the encoding and ends in write, which creates missing parent folders and overwrites the
 * file. A zip yields its first non-folder entry, and a gzipped tar yields its first regular file,
 * found by walking the tar headers by hand. Any other encoding, or an archive with no file, throws
 * IOException.
 */
package com.renvalor.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

/**
 * Target of an uncompressed payload: the file at the given path. uncompress() writes the
 * decompressed content of a stream there (the first file of a zip, tar.gz or tgz); write() the stream
 * as it is.
 */
public class HttpUncompressUtilFile {

	private static final int TAR_BLOCK = 512;

	private final String filePath;

	public HttpUncompressUtilFile(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void write(InputStream in) throws IOException {
		File file = new File(filePath);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			IOUtils.copy(in, out);
		}
	}

	public void uncompress(ContentEncoding encoding, InputStream in) throws IOException {
		if (encoding == null) {
			write(in);
		} else if (encoding == ContentEncoding.GZ) {
			write(new GZIPInputStream(in));
		} else if (encoding == ContentEncoding.ZIP) {
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null && entry.isDirectory()) {
				// skip folders
			}
			// entry is null only when the archive ended before any file entry.
			if (entry == null) {
				throw new IOException("The zip holds no file");
			}
			// The zip stream is now positioned at that entry, so only its bytes are read; later
			// entries are ignored.
			write(zin);
		} else if (encoding == ContentEncoding.TAR_GZ || encoding == ContentEncoding.TGZ) {
			writeFirstTarEntry(new GZIPInputStream(in));
		} else {
			throw new IOException(encoding.fileExtension() + " can't be uncompressed");
		}
	}

	/** A tar is a sequence of 512-byte headers (name at 0, octal size at 124, type at 156) and padded contents. */
	private void writeFirstTarEntry(InputStream in) throws IOException {
		byte[] header = new byte[TAR_BLOCK];
		// A short read or a header whose name starts with a zero byte ends the archive.
		while (IOUtils.read(in, header) == TAR_BLOCK && header[0] != 0) {
			// The size field is octal text padded with spaces or NULs, e.g. "00000001750" gives
			// 1000.
			long size = Long.parseLong(new String(header, 124, 12, StandardCharsets.US_ASCII).trim().replace("\0", ""), 8);
			byte type = header[156];
			if (type == '0' || type == 0) {
				// Type '0' or NUL is a regular file; the bounded stream stops after size bytes so
				// padding and later entries are not written.
				write(BoundedInputStream.builder().setInputStream(in).setMaxCount(size).get());
				return;
			}
			// Other entries, such as folders, are skipped with their content rounded up to whole
			// blocks, e.g. 1000 bytes skip 1024.
			IOUtils.skipFully(in, (size + TAR_BLOCK - 1) / TAR_BLOCK * TAR_BLOCK);
		}
		throw new IOException("The tar holds no file");
	}
}
