/*
 * Compresses a single source file to a target path and creates any missing parent folders first.
 * ZIP wraps the bytes in one entry, and GZ or a null encoding writes a plain gzip stream. Every
 * other ContentEncoding constant raises an IOException. Both branches close their input and output
 * through try-with-resources, including on failure.
 */
package com.renvalor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Compresses a file: ZIP gives a zip holding the file, GZ (or no encoding) a gzip. The program
 * writes no other format.
 */
public class CompressUtil {

	public static void compressFile(String sourcePath, String targetPath, ContentEncoding encoding) throws IOException {
		File target = new File(targetPath);
		// A bare file name has no parent, so there is nothing to create.
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		if (encoding == ContentEncoding.ZIP) {
			try (InputStream in = new FileInputStream(sourcePath);
					ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
				// The entry gets only the source's name, without its folders.
				out.putNextEntry(new ZipEntry(new File(sourcePath).getName()));
				IOUtils.copy(in, out);
				out.closeEntry();
			}
			return;
		}
		// Null falls through to gzip. Z, TAR_GZ and TGZ are refused here, after the folders exist
		// but before the target is opened.
		if (encoding != null && encoding != ContentEncoding.GZ) {
			throw new IOException("Compressing to " + encoding.fileExtension() + " is not supported");
		}
		try (InputStream in = new FileInputStream(sourcePath);
				GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(target))) {
			IOUtils.copy(in, out);
		}
	}
}
