/*
 * Checks the folders FileUtil places under the uploadDir system property, reading configuration
 * files from that root, and moving an upload into a gzipped archive and then copying it to the
 * shared folder. The @BeforeAll method sets a default under target only when no uploadDir was
 * given, and it records the chosen root so expected paths can be built from it.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The upload directory layout, configuration files read from it, and the archiving of uploads.
 */
class FileUtilTest {

	private static String root;

	@BeforeAll
	static void uploadDir() {
		// An externally given uploadDir is kept; StorageUtilTest applies the same default in the
		// same JVM.
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", "target/test-uploadDir");
		}
		root = System.getProperty("uploadDir");
		new File(root).mkdirs();
	}

	@Test
	void layoutUnderUploadDir() {
		String uploadDir = FileUtil.getUploadDir();
		// Uploads go to "current" under the root.
		assertEquals(new File(root, "current").getPath(), uploadDir);
		// callers reach the configuration folder by dropping "current"
		assertEquals(new File(root).getAbsolutePath(), new File(uploadDir.replace("current", "")).getAbsolutePath());
		// The archived and shared paths end with a separator, unlike the others, so names can be
		// appended to them directly.
		assertEquals(new File(root, "archived").getPath() + File.separator, FileUtil.getArchivedDir());
		assertEquals(new File(root, "shared").getPath() + File.separator, FileUtil.getSharedDir());
		assertEquals(new File(root, "ycrash").getPath(), FileUtil.getYcrashDir());
		assertEquals(new File(root, "ycrash-m3").getPath(), FileUtil.getM3Dir());
		assertEquals(new File(root).getAbsolutePath(), FileUtil.getUploadDirAbsFilePath());
	}

	@Test
	void configFilesAreReadFromUploadDir() throws IOException {
		Properties mail = new Properties();
		mail.setProperty("mail.host", "localhost");
		try (FileOutputStream out = new FileOutputStream(new File(root, "base-test-mail.xml"))) {
			// storeToXML writes the XML properties form that loadProperties reads back.
			mail.storeToXML(out, null);
		}
		Files.write(new File(root, "base-test-settings.json").toPath(), "{\"a\":1}".getBytes(StandardCharsets.UTF_8));

		assertEquals("localhost", FileUtil.loadProperties("base-test-mail.xml").getProperty("mail.host"));
		// loadPropertiesBF returns the file's raw text, not parsed properties.
		assertEquals("{\"a\":1}", FileUtil.loadPropertiesBF("base-test-settings.json").trim());
		assertTrue(FileUtil.exists("base-test-mail.xml"));
		// A missing file gives null for both readers instead of an exception.
		assertNull(FileUtil.loadProperties("base-test-missing.xml"));
		assertNull(FileUtil.loadPropertiesBF("base-test-missing.json"));
	}

	@Test
	void uploadIsArchivedGzippedAndShared() throws IOException {
		// The generated path lies in the upload folder and ends with NAME_DELIMITER followed by
		// the original name.
		String uploaded = FileUtil.generateFilePath("gc.log");
		assertTrue(uploaded.startsWith(FileUtil.getUploadDir()));
		assertTrue(uploaded.endsWith(FileUtil.NAME_DELIMITER + "gc.log"));
		Files.write(new File(uploaded).toPath(), Arrays.asList("line 1", "line 2"));

		// Archiving moves the file: a .gz appears in the archived folder, and the upload is gone.
		String archived = FileUtil.archiveFile(uploaded);
		assertTrue(archived.startsWith(FileUtil.getArchivedDir()) && archived.endsWith(".gz"));
		assertFalse(new File(uploaded).exists());
		// readFileContents reads the gzipped archive back as its original lines.
		assertEquals(Arrays.asList("line 1", "line 2"), FileUtil.readFileContents(archived));

		String shared = FileUtil.copyFileToSharedDrive(archived);
		// The shared copy keeps the same name, with the archived prefix swapped for the shared
		// one.
		assertEquals(archived.replace(FileUtil.getArchivedDir(), FileUtil.getSharedDir()), shared);
		List<String> sharedLines = FileUtil.readFileContents(shared);
		assertEquals("line 2", sharedLines.get(1));
	}

	@Test
	void remoteConfigPassesOnlyWhenPlain() throws IOException {
		// Leading whitespace before the XML declaration still passes, and the content comes
		// through as it was.
		InputStream plain = FileUtil.decryptingConfigurationFile("storage.xml",
				new ByteArrayInputStream("  <?xml version=\"1.0\"?><properties/>".getBytes(StandardCharsets.UTF_8)));
		assertTrue(IOUtils.toString(plain, StandardCharsets.UTF_8).contains("<properties/>"));
		// Bytes that do not begin with XML are refused with an IOException.
		assertThrows(IOException.class, () -> FileUtil.decryptingConfigurationFile("storage.xml",
				new ByteArrayInputStream(new byte[] { 0x12, 0x7f, 0x33 })));
	}
}
