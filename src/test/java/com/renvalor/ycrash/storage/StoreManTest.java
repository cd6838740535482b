/*
 * Exercises StoreMan on the local disk: requests carrying ou, de, ts and optionally app or apiKey
 * become incident directories under the upload root. The tests then write files there, list leaf
 * directories through date filters, and read notes, metadata and M3 metric files back. Every test
 * uses one static StoreMan built in the BeforeAll method, so uploadDir is settled before any path
 * is computed. Tests that write data use their own ou names (crud-ou, leaf-ou, notes-ou) and
 * delete those folders at the end, so one test's files do not show up in another's listings.
 */
package com.renvalor.ycrash.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.YearMonthDay;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * StoreMan on the local disk: the incident path layout, file operations, leaf directories with
 * their date filters, and reading notes, metadata and M3 metrics.
 */
public class StoreManTest {

	/**
	 * Expected paths are joined with the platform separator, so the string comparisons hold on
	 * both Windows and Unix.
	 */
	private static final String SEP = File.separator;
	/**
	 * Shared by all tests and by the incident helper, and set once in localDisk.
	 */
	private static StoreMan storeMan;

	@BeforeAll
	static void localDisk() {
		// An uploadDir given to the build wins; otherwise everything the tests write lands beneath
		// target.
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", "target/test-uploadDir");
		}
		storeMan = new StoreMan(LocalDiskHandler.getInstance());
	}

	/**
	 * When ou is null it is left off entirely, so a test can check how the ou is found from an
	 * apiKey instead.
	 */
	private static MockHttpServletRequest request(String ou, String de, String ts) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		if (ou != null) {
			request.setParameter("ou", ou);
		}
		request.setParameter("de", de);
		request.setParameter("ts", ts);
		return request;
	}

	/** Creates an incident directory (with its notes) and returns it with the trailing separator. */
	private static String incident(String ou, String ts) {
		// The RCA storage directory ends with a separator, so notes.txt is appended directly;
		// writing it makes the directory exist on disk, which the leaf listings need.
		String dir = storeMan.computeStorageDir(request(ou, "host1", ts), Workflow.RCA).toString();
		storeMan.create(dir + "notes.txt", Arrays.asList("tags=t"));
		return dir;
	}

	@Test
	void storageDirFollowsOuDateHostAppTimeLayout() {
		String root = FileUtil.getYcrashDir();
		MockHttpServletRequest request = request("acme", "host1", "2024-03-05T10-15-30");
		// The layout is root/ou/yyyy/MM/dd/host/: the ts 2024-03-05T10-15-30 splits into the
		// levels 2024, 03 and 05, and its time part 10-15-30 becomes the last level.
		String expected = root + SEP + "acme" + SEP + "2024" + SEP + "03" + SEP + "05" + SEP + "host1" + SEP;
		assertEquals(root, storeMan.rootDir());
		// With no app parameter, the app level is yc.
		assertEquals(expected + "yc" + SEP + "10-15-30" + SEP, storeMan.computeStorageDir(request, Workflow.RCA).toString());
		// With (true, false) the path stops at the host directory and keeps its trailing
		// separator; with (false, true) it stops at the month and has no trailing separator.
		assertEquals(expected, storeMan.computeStorageDir(request, Workflow.RCA, true, false).toString());
		assertEquals(root + SEP + "acme" + SEP + "2024" + SEP + "03",
				storeMan.computeStorageDir(request, Workflow.RCA, false, true).toString());
		// The M3 workflow builds under FileUtil's M3 root rather than the incident root, with the
		// ou still as the first level.
		assertTrue(storeMan.computeStorageDir(request, Workflow.M3).toString().startsWith(FileUtil.getM3Dir() + SEP + "acme" + SEP));

		request.setParameter("app", "shop");
		// An app parameter takes the place of yc in the same position.
		assertEquals(expected + "shop" + SEP + "10-15-30" + SEP, storeMan.computeStorageDir(request, Workflow.RCA).toString());

		MockHttpServletRequest keyRequest = request(null, "host1", "2024-03-05T10-15-30");
		// With no ou parameter, the ou comes from the part of the apiKey before '@', so beta@k1
		// files under beta.
		keyRequest.setParameter("apiKey", "beta@k1");
		assertTrue(storeMan.computeStorageDir(keyRequest, Workflow.RCA).toString().startsWith(root + SEP + "beta" + SEP));
	}

	@Test
	void whereWhenWhoIsReadBackFromTheIncidentPath() {
		String dir = storeMan.computeStorageDir(request("acme", "host1", "2024-03-05T10-15-30"), Workflow.RCA).toString();
		// generateWWW reads the path's levels back into fields: the reverse of computeStorageDir.
		WhereWhenWho www = storeMan.generateWWW(dir, false);
		assertEquals("2024", www.yy);
		assertEquals("03", www.mm);
		assertEquals("05", www.dd);
		assertEquals("host1", www.de);
		assertEquals("yc", www.app);
		assertEquals("10-15-30", www.ts);
		// The date levels and the time level 10-15-30 combine into one LocalDateTime.
		assertEquals(LocalDateTime.of(2024, 3, 5, 10, 15, 30), www.dateTime);
		// The report URL rebuilds ts from the date and time levels as 2024-03-05T10-15-30.
		assertEquals("yc-report.jsp?de=host1&app=yc&ts=2024-03-05T10-15-30", StoreMan.computeCrashReportURL(www));
		// A path that ends at the ou level has no date levels, so no WhereWhenWho is produced.
		assertNull(storeMan.generateWWW(FileUtil.getYcrashDir() + SEP + "acme", false));

		Incident incident = storeMan.transformToIncident(dir);
		assertEquals(dir, incident.getStoragePath());
		assertEquals(StoreMan.computeCrashReportURL(www), incident.getIncidentURL());
		assertEquals("2024-03-05T10-15-30", incident.getTimeStampString());
	}

	@Test
	void filesAreCreatedReadAppendedListedAndDeleted() {
		// Ends with a separator so file names can be appended directly.
		String dir = FileUtil.getYcrashDir() + SEP + "crud-ou" + SEP;
		String file = dir + "a.txt";
		storeMan.create(file, Arrays.asList("1", "2"));
		assertTrue(storeMan.doesFileExist(file));
		// Keeps the existing lines and adds after them: 1, 2 then 3.
		storeMan.createOrAppend(file, Arrays.asList("3"));
		assertEquals(Arrays.asList("1", "2", "3"), storeMan.read(file));
		// The InputStream overload writes raw bytes instead of lines.
		storeMan.create(dir + "b-m3-gc.txt", new ByteArrayInputStream("x".getBytes()));
		// Matches by name suffix and returns full paths, so a.txt is left out.
		assertEquals(Arrays.asList(dir + "b-m3-gc.txt"), storeMan.filterFiles(dir, "-m3-gc.txt"));
		assertEquals("a.txt", storeMan.getFileName(file));

		storeMan.delete(file);
		assertFalse(storeMan.doesFileExist(file));
		// The folder still holds b-m3-gc.txt here, so deleteFolder must remove a non-empty
		// directory.
		storeMan.deleteFolder(dir);
		assertFalse(storeMan.getStorageHandler().doesFolderExist(dir));
	}

	@Test
	void leafDirectoriesAreFilteredByDay() {
		String ou = "leaf-ou";
		// Clears anything left by an earlier run, so the listings see only the four incidents made
		// below.
		storeMan.deleteFolder(FileUtil.getYcrashDir() + SEP + ou);
		// a is the last hour of March 4 and d two days after b and c, so a wrong day bound shows
		// up in the expected sets.
		String a = incident(ou, "2024-03-04T23-00-00");
		String b = incident(ou, "2024-03-05T10-15-30");
		String c = incident(ou, "2024-03-05T12-00-00");
		String d = incident(ou, "2024-03-07T08-00-00");

		// getParentDir finds the month directory for the ou, and gives null for April, which holds
		// no incidents.
		String month = storeMan.getParentDir(ou, new YearMonth(2024, 3), false);
		assertNotNull(month);
		assertNull(storeMan.getParentDir(ou, new YearMonth(2024, 4), false));

		assertEquals(sorted(a, b, c, d), leaves(dirs -> storeMan.getLeafDirectories(month, dirs)));
		// b at 10:15 is kept although the window opens at 11:00, so this filter compares whole
		// days: b and c fall on the 5th, while a (4th) and d (7th) are excluded.
		assertEquals(sorted(b, c), leaves(dirs -> storeMan.getLeafDirectoriesSameMonth(month, dirs,
				LocalDateTime.of(2024, 3, 5, 11, 0), LocalDateTime.of(2024, 3, 6, 9, 0))));
		// Incidents from March 5 onward are kept: b, c and d, but not a.
		assertEquals(sorted(b, c, d), leaves(dirs -> storeMan.getLeafDirectoriesAfterDate(month, dirs, LocalDateTime.of(2024, 3, 5, 0, 0))));
		// Calendar.set leaves the milliseconds of the current time, which does not matter at day
		// granularity.
		Calendar end = Calendar.getInstance();
		end.set(2024, Calendar.MARCH, 5, 9, 0, 0);
		// The end at 09:00 on the 5th still keeps b and c from later that day, so the
		// before-filter also cuts by day and includes the end day.
		assertEquals(sorted(a, b, c), leaves(dirs -> storeMan.getLeafDirectoriesBeforeDate(month, dirs, end)));

		// A day-level parent lists only that day's incidents.
		String day = storeMan.getParentDir(ou, new YearMonthDay(2024, 3, 5));
		assertEquals(sorted(b, c), leaves(dirs -> storeMan.getLeafDirectories(day, dirs)));

		String ouDir = FileUtil.getYcrashDir() + SEP + ou;
		// Only month directories that exist in the range are returned; February has no incidents,
		// so only March is listed.
		assertEquals(Arrays.asList(ouDir + SEP + "2024" + SEP + "03"), storeMan.filterFiles(ouDir, "2024-02-01T00-00-00", "2024-03-05T00-00-00"));
		// getFilePaths builds a path for every calendar day in the range, end included, whether or
		// not it exists on disk; 2024 is a leap year, so 02/29 appears.
		assertEquals(Arrays.asList(ouDir + SEP + "2024" + SEP + "02" + SEP + "28", ouDir + SEP + "2024" + SEP + "02" + SEP + "29",
				ouDir + SEP + "2024" + SEP + "03" + SEP + "01"), storeMan.getFilePaths(ouDir, "2024-02-28", "2024-03-01"));
		storeMan.deleteFolder(ouDir);
	}

	@Test
	void remoteListingGivesTheDeepestIncidentDirectories() {
		// Flat object keys as a remote listing returns them, with a host-level metadata file mixed
		// in.
		List<String> keys = Arrays.asList("ou/2024/03/05/h1/yc/10-15-30/notes.txt", "ou/2024/03/05/h1/metadata.txt",
				"ou/2024/03/05/h2/yc/11-00-00/notes.txt", "ou/2024/03/05/h22/yc/12-00-00/notes.txt");
		// The host-level h1 directory is dropped because an incident directory lies below it,
		// while h2 and h22 both stay, so a host name that prefixes another does not merge the two.
		assertEquals(Arrays.asList("ou/2024/03/05/h1/yc/10-15-30/", "ou/2024/03/05/h2/yc/11-00-00/",
				"ou/2024/03/05/h22/yc/12-00-00/"), AWSS3Handler.filterLeafDirectories(keys));
	}

	/**
	 * Lets a test pass any StoreMan listing call that fills the list it is given.
	 */
	private interface Lister {
		void list(List<String> dirs);
	}

	/**
	 * Converts to absolute paths and sorts, so listing order and path form do not affect the
	 * comparison.
	 */
	private static List<String> leaves(Lister lister) {
		List<String> dirs = new ArrayList<>();
		lister.list(dirs);
		List<String> result = new ArrayList<>();
		for (String dir : dirs) {
			result.add(new File(dir).getAbsolutePath());
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * Normalizes the expected directories the same way leaves normalizes the listed ones.
	 */
	private static List<String> sorted(String... dirs) {
		List<String> result = new ArrayList<>();
		for (String dir : dirs) {
			result.add(new File(dir).getAbsolutePath());
		}
		Collections.sort(result);
		return result;
	}

	@Test
	void notesMetadataAndM3MetricsAreParsed() {
		String dir = storeMan.computeStorageDir(request("notes-ou", "host1", "2024-03-05T10-15-30"), Workflow.RCA).toString();
		// With no notes file yet, readNotes still returns a Notes object whose fields are null.
		Notes empty = storeMan.readNotes(dir);
		assertNull(empty.getTags());
		assertNull(storeMan.readMetaData(dir).getAppName());

		storeMan.create(dir + "notes.txt", Arrays.asList("gcError=2", "tags=a,b", "hideIncident=true"));
		storeMan.create(dir + "metadata.txt", Arrays.asList("appName=shop", "hostName=h1"));
		// The directory is passed here without its trailing separator, and the notes are still
		// found.
		Notes notes = storeMan.readNotes(dir.substring(0, dir.length() - 1));
		assertEquals(Integer.valueOf(2), notes.getGcError());
		assertEquals("a,b", notes.getTags());
		assertTrue(notes.isHideIncident());
		MetaData metaData = storeMan.readMetaData(dir);
		assertEquals("shop", metaData.getAppName());
		assertEquals("h1", metaData.getHostName());

		String metrics = dir + "h-m3-gc.txt";
		// Each Date: line starts a new group keyed by its date, and the lines that follow belong
		// to it; the blank line is dropped, and timezoneID stays as an ordinary line of the first
		// group.
		storeMan.create(metrics, Arrays.asList("Date:2024-03-05", "timezoneID:UTC", "", "10-00-00=TP:99", "Date:2024-03-06", "11-00-00=TP:98"));
		Map<String, List<String>> expected = new LinkedHashMap<>();
		expected.put("2024-03-05", Arrays.asList("timezoneID:UTC", "10-00-00=TP:99"));
		expected.put("2024-03-06", Arrays.asList("11-00-00=TP:98"));
		assertEquals(expected, storeMan.readM3Metrics(metrics));
		storeMan.deleteFolder(FileUtil.getYcrashDir() + SEP + "notes-ou");
	}
}
