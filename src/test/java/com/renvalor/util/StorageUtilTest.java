/*
 * Checks the storage helpers. StorageUtil builds dated archive paths and maps local archive paths
 * to remote keys. StorageConfigurations switches to remote storage only while storage.xml or the
 * GCS JSON file exists in the config folder. StorageFileReadHelper reads plain, gzipped and zipped
 * content, and LocalDiskWriter writes files and folders. S3AuthUtil's policy signature is compared
 * with an HMAC-SHA256 worked out here. The tests share the uploadDir system property and the
 * config files on disk, and each test deletes the files it writes so the others start with no
 * storage configured.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.BasicAWSCredentials;
import com.renvalor.ycrash.util.YCS3FormBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Storage layout of uploads, the storage.xml / storage-gcs.json switch, reading stored files and
 * the S3 upload-policy signature.
 */
public class StorageUtilTest {

	/**
	 * A value already given to the JVM is kept; the default only fills in when none is set.
	 */
	@BeforeAll
	static void uploadDir() {
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", "target/test-uploadDir");
		}
		// The folder is made so that the writer and readers below have somewhere to write; mkdirs
		// just returns false when it already exists.
		new File(System.getProperty("uploadDir")).mkdirs();
	}

	private static Calendar march5() {
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, so MARCH is 2; the expected paths show 3, meaning the
		// path code adds one.
		cal.set(2024, Calendar.MARCH, 5, 9, 5, 7);
		return cal;
	}

	@Test
	void uploadPathsAreDatedWithUnpaddedMonthAndPaddedDay() {
		Calendar cal = march5();
		// The month is written without padding and the day is padded to two digits, so month 3 and
		// day 5 become "3-05".
		assertEquals("archived/2024-3-05/", StorageUtil.getUploadDir(cal));
		// The returned path joins the folder, the given time text and "--", and keeps
		// "${filename}" as literal text.
		assertEquals("archived/2024-3-05/9-5-7--${filename}",
				StorageUtil.getUploadFilePath(cal, StorageUtil.getUploadDir(cal), "9-5-7"));
		// The local folder uses the platform separator under FileUtil's archive folder, while the
		// remote form above always ends in "/".
		assertEquals(FileUtil.getArchivedDir() + "2024-3-05" + File.separator, StorageUtil.getLocalUploadDir(cal));
	}

	@Test
	void remotePathsAreRecognisedAndMappedFromTheLocalArchive() {
		// Only relative keys beginning "archived/" or "shared/" count as remote; an absolute local
		// path containing "archived" does not, and null gives false instead of throwing.
		assertTrue(StorageUtil.isS3FilePath("archived/2024-3-05/a.log"));
		assertTrue(StorageUtil.isS3FilePath("shared/2024-3-05/a.log"));
		assertFalse(StorageUtil.isS3FilePath("/data/archived/a.log"));
		assertFalse(StorageUtil.isS3FilePath(null));

		String local = FileUtil.getArchivedDir() + "2024-3-05" + File.separator + "a.log";
		// A local file under the archive keeps its dated folder and file name but uses the remote
		// form; a file anywhere else is placed in the current date's upload folder under its name
		// alone.
		assertEquals("archived/2024-3-05/a.log", StorageUtil.buildS3FilePath(local));
		assertEquals(StorageUtil.getUploadDir(Calendar.getInstance()) + "b.log", StorageUtil.buildS3FilePath("/elsewhere/b.log"));
	}

	@Test
	void storageIsRemoteOnlyWhenStorageXmlOrGcsJsonIsPresent() throws Exception {
		File storageXml = new File(FileUtil.configFilePath(StorageConfigurations.STORAGE_XML));
		File gcsJson = new File(FileUtil.configFilePath(StorageConfigurations.GCS_JSON));
		// Both files are removed first so the test begins with neither present, whatever an
		// earlier run left.
		storageXml.delete();
		gcsJson.delete();
		assertFalse(StorageConfigurations.isStorageConfigured());
		assertNull(StorageConfigurations.bucketName());
		try {
			// storage.xml is a Java properties XML file, and these entries supply the bucket, the
			// region and a custom endpoint.
			Files.write(storageXml.toPath(), Arrays.asList("<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
					"<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">", "<properties>",
					"<entry key=\"bucketName\">dumps</entry>", "<entry key=\"region\">us-east-1</entry>",
					"<entry key=\"endPointURL\">http://127.0.0.1:9000</entry>", "</properties>"));
			assertTrue(StorageConfigurations.isS3Configured());
			assertTrue(StorageConfigurations.isStorageConfigured());
			assertEquals("dumps", StorageConfigurations.bucketName());
			assertEquals("dumps", StorageConfigurations.getYCBucketName());
			// The configured custom endpoint does not count as an S3 endpoint, while the AWS S3
			// host name does.
			assertFalse(StorageConfigurations.isS3Endpoint(StorageConfigurations.endPointURL()));
			assertTrue(StorageConfigurations.isS3Endpoint("https://s3.us-east-1.amazonaws.com"));
			assertFalse(StorageConfigurations.isGCSConfigured());
		} finally {
			// Deleting in finally means a failed assertion cannot leave remote storage switched on
			// for the other tests.
			storageXml.delete();
		}
		try {
			Files.write(gcsJson.toPath(), Arrays.asList(
					"{\"type\": \"service_account\", \"project_id\": \"p1\", \"client_email\": \"svc@p1.example\"}"));
			// The GCS file alone also makes isStorageConfigured true, so either file is enough to
			// enable remote storage.
			assertTrue(StorageConfigurations.isGCSConfigured());
			assertTrue(StorageConfigurations.isStorageConfigured());
			assertEquals("service_account", StorageConfigurations.getGCSType());
			assertEquals("p1", StorageConfigurations.getGCSProjectId());
			assertEquals("svc@p1.example", StorageConfigurations.getGCSAccountId());
		} finally {
			gcsJson.delete();
		}
	}

	@Test
	void defaultBucketIsTheAppsWhenOnlyAnAccessKeyIsConfigured() throws Exception {
		File storageXml = new File(FileUtil.configFilePath(StorageConfigurations.STORAGE_XML));
		// Only an access key is given, with no bucket name.
		Files.write(storageXml.toPath(), Arrays.asList("<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">", "<properties>",
				"<entry key=\"accessKey\">k</entry>", "</properties>"));
		try {
			// Without a configured bucket, the form builder falls back to CloudUtil's default
			// bucket for the running app.
			assertEquals(CloudUtil.getDefaultBucketName(App.getApp()), YCS3FormBuilder.computeDefaultBucketName());
		} finally {
			storageXml.delete();
		}
	}

	@Test
	void storedFilesAreReadPlainGzippedOrZipped() throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write("a\nb\n".getBytes(StandardCharsets.UTF_8));
		}
		// A name ending in ".gz" is read through gzip, and the trailing newline of "a\nb\n" yields
		// no extra empty line.
		assertEquals(Arrays.asList("a", "b"),
				StorageFileReadHelper.readStorageFileContents(new ByteArrayInputStream(gz.toByteArray()), "x/gc.log.gz"));

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String name : new String[] { "td1.txt", "td2.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write((name + "\n").getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		// Each zip entry becomes its own list of lines, in the order the entries were written.
		List<List<String>> entries = StorageFileReadHelper
				.readStorageZipFileWithMultipleEntries(new ByteArrayInputStream(zip.toByteArray()), "x/td.zip", Boolean.FALSE);
		assertEquals(Arrays.asList(Arrays.asList("td1.txt"), Arrays.asList("td2.txt")), entries);

		// a plain file is no zip: its stream stays unread for the plain read
		InputStream plain = new ByteArrayInputStream("one\ntwo".getBytes(StandardCharsets.UTF_8));
		assertTrue(StorageFileReadHelper.readStorageZipFileWithMultipleEntries(plain, "x/td.txt", Boolean.FALSE).isEmpty());
		// The text has no trailing newline, yet both lines come back.
		assertEquals(Arrays.asList("one", "two"), StorageFileReadHelper.readStorageFileContents(plain, "x/td.txt"));
	}

	@Test
	void localDiskWriterWritesFilesAndFolders() throws Exception {
		String dir = FileUtil.getUploadDir() + File.separator + "storage-writer-test";
		LocalDiskWriter writer = new LocalDiskWriter();
		// createEmptyFolder also creates the missing "storage-writer-test" parent, which the
		// checks below rely on.
		assertTrue(writer.createEmptyFolder(dir + File.separator + "empty", null));
		assertTrue(new File(dir, "empty").isDirectory());
		// upload copies the stream's bytes to the given local path.
		assertTrue(writer.upload(null, dir + File.separator + "a.txt", new ByteArrayInputStream("x".getBytes())));
		assertEquals(Arrays.asList("x"), Files.readAllLines(new File(dir, "a.txt").toPath()));
		// The folder is removed so that repeated runs begin without it.
		FileUtil.delete(dir);
	}

	@Test
	void policySignatureUsesTheSigV4SigningKey() throws Exception {
		// Signing key of secret wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY, 20120215, us-east-1, iam
		// (AWS's published key derivation example).
		String signingKey = "f4780e2d9f65fa895f9c67b32ce1baf0b0d8a43505a000a1a9e090d414db404d";
		String policy = "eyJleHBpcmF0aW9uIjoiMjA5OS0xMi0zMVQxMjowMDowMC4wMDBaIn0=";
		S3AuthUtil authUtil = new S3AuthUtil(new BasicAWSCredentials("AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY"),
				"us-east-1", "iam");
		// getSignature must work out the signing key itself from the secret, the date, the region
		// and the service given to the constructor.
		String signature = authUtil.getSignature(policy, LocalDateTime.of(2012, 2, 15, 10, 0));

		Mac mac = Mac.getInstance("HmacSHA256");
		byte[] key = new byte[32];
		for (int i = 0; i < 32; i++) {
			// Each pair of hex digits is parsed in base 16 and cast to a byte, and values above
			// 127 wrap: "ff" gives 255 and then -1.
			key[i] = (byte) Integer.parseInt(signingKey.substring(2 * i, 2 * i + 2), 16);
		}
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		StringBuilder expected = new StringBuilder();
		for (byte b : mac.doFinal(policy.getBytes(StandardCharsets.UTF_8))) {
			// Formatter treats a negative Byte as unsigned, and %02x pads it, so -1 gives "ff" and
			// 10 gives "0a", matching a lowercase hex signature.
			expected.append(String.format("%02x", b));
		}
		assertEquals(expected.toString(), signature);
	}
}
