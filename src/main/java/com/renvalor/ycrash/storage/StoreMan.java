package com.renvalor.ycrash.storage;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Storage;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.YearMonthDay;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.parser.MetaDataParser;
import com.renvalor.ycrash.parser.NotesParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Storage facade of the incident data. It picks the storage handler (local disk under the upload
 * directory, or S3/GCS when storage.xml / storage-gcs.json configure them) and knows the layout:
 * <root>/<OU>/<yyyy>/<MM>/<dd>/<host>/<app>/<HH-mm-ss>/ where root is rootDir() for RCA incidents
 * and m3RootDir() for M3 data, and app is "yc" unless the request names one.
 */
public class StoreMan {

	private static final Logger s_logger = LogManager.getLogger(StoreMan.class);

	public static final String DEFAULT_APP = "yc";
	public static final String REPORT_PAGE = "yc-report.jsp?";
	public static final String DUMPS_FILE_NAME = "yc-dumps.zip";
	public static final String DATE_PREFIX = LocalDiskHandler.Date;
	/**
	 * The stored names of YCrashDataType.NOTES and META_DATA.
	 */
	public static final String NOTES_FILE = "notes.txt";
	public static final String METADATA_FILE = "metadata.txt";

	public static final String OU = "ou";
	public static final String DEVICE = "de";
	public static final String APP = "app";
	public static final String TIME_STAMP = "ts";
	public static final String API_KEY = "apiKey";

	private static final DateTimeFormatter TS_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss");

	private final StorageHandler storageHandler;
	private final Org org;

	public StoreMan(Org org) {
		this.org = org;
		this.storageHandler = pickHandler(org);
	}

	public StoreMan(StorageHandler storageHandler) {
		this.org = null;
		this.storageHandler = storageHandler;
	}

	/**
	 * The request only gives the org (team); it may be null.
	 */
	public static StoreMan getInstance(HttpServletRequest request) {
		return new StoreMan(request != null ? CloudUtil.getOrg(request) : null);
	}

	public static StoreMan getLocalDisk() {
		return new StoreMan(LocalDiskHandler.getInstance());
	}

	/**
	 * Remote storage when a bucket is configured or this is a cloud instance: GCS when
	 * storage-gcs.json is present, otherwise S3. Else the local disk.
	 */
	protected static StorageHandler pickHandler(Org org) {
		if (!StorageConfigurations.isStorageConfigured() && !CloudUtil.isDashboardInstance()
				&& !CloudUtil.isReceiverInstance()) {
			return LocalDiskHandler.getInstance();
		}
		if (StorageConfigurations.isGCSConfigured()) {
			return new GCSHandler(org);
		}
		return new AWSS3Handler(org);
	}

	public StorageHandler getStorageHandler() {
		return storageHandler;
	}

	public Storage getStorageType() {
		if (storageHandler instanceof LocalDiskHandler) {
			return Storage.LOCAL_DISK;
		}
		return storageHandler instanceof GCSHandler ? Storage.GCS : Storage.S3;
	}

	public boolean isRemoteStorage() {
		return !(storageHandler instanceof LocalDiskHandler);
	}

	public String separator() {
		return storageHandler.separator();
	}

	public String rootDir() {
		return storageHandler.ycRootDir();
	}

	public String m3RootDir() {
		return storageHandler.m3RootDir();
	}

	private String rootDir(Workflow workflow) {
		return workflow == Workflow.M3 ? m3RootDir() : rootDir();
	}

	/**
	 * The handler answers for the org it was picked for.
	 */
	public String defaultOU(Org org) {
		return storageHandler.defaultOU();
	}

	public static String defaultOU() {
		return getInstance(null).defaultOU(null);
	}

	public static String appName(String app) {
		return StringUtil.isValid(app) ? app : DEFAULT_APP;
	}

	/**
	 * OU of the request: the "ou" parameter, else the OU part of an "ou@key" API key, else the
	 * default OU.
	 */
	public String computeOU(HttpServletRequest request) {
		String ou = request.getParameter(OU);
		if (StringUtil.isValid(ou)) {
			return ou;
		}
		String apiKey = request.getParameter(API_KEY);
		if (!StringUtil.isValid(apiKey) && request.getSession(false) != null) {
			Object sessionKey = request.getSession(false).getAttribute(API_KEY);
			apiKey = sessionKey != null ? sessionKey.toString() : null;
		}
		if (StringUtil.isValid(apiKey) && apiKey.contains("@") && !apiKey.startsWith("@")) {
			return apiKey.split("@")[0];
		}
		return defaultOU(org);
	}

	public StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow) {
		return computeStorageDir(request, workflow, false, false);
	}

	/**
	 * hostDirOnly stops at <root>/<OU>/<yyyy>/<MM>/<dd>/<host>/ (with the separator);
	 * monthDirOnly stops at <root>/<OU>/<yyyy>/<MM> (without it). Otherwise the incident directory
	 * <.../host>/<app>/<HH-mm-ss>/ is returned. The date and time come from the "ts" parameter
	 * (yyyy-MM-ddTHH-mm-ss), the current time when it is missing.
	 */
	public StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow, boolean hostDirOnly,
			boolean monthDirOnly) {
		String ts = request.getParameter(TIME_STAMP);
		if (!StringUtil.isValid(ts) || !ts.contains("T")) {
			ts = LocalDateTime.now().format(TS_FORMAT);
		}
		String[] dateTime = ts.split("T");
		String[] date = dateTime[0].split("-");
		String time = dateTime[1].replace(':', '-');
		return buildStorageDir(workflow, pathSegment(computeOU(request)), pathSegment(date[0]), pathSegment(date[1]),
				pathSegment(date[2]), pathSegment(request.getParameter(DEVICE)),
				pathSegment(appName(request.getParameter(APP))), pathSegment(time), hostDirOnly, monthDirOnly);
	}

	public static String pathSegment(String value) {
		if (value != null && Arrays.asList(value.split("[/\\\\]")).contains("..")) {
			throw new IllegalArgumentException("Invalid path segment: " + value);
		}
		return value;
	}

	public StringBuilder computeStorageDir(WhereWhenWho www, Workflow workflow, boolean hostDirOnly,
			boolean monthDirOnly) {
		return buildStorageDir(workflow, StringUtil.isValid(www.ou) ? www.ou : defaultOU(org), www.yy, www.mm, www.dd,
				www.de, appName(www.app), www.ts, hostDirOnly, monthDirOnly);
	}

	private StringBuilder buildStorageDir(Workflow workflow, String ou, String yyyy, String mm, String dd, String de,
			String app, String time, boolean hostDirOnly, boolean monthDirOnly) {
		String sep = separator();
		StringBuilder dir = new StringBuilder(rootDir(workflow)).append(sep).append(ou).append(sep).append(yyyy)
				.append(sep).append(mm);
		if (monthDirOnly) {
			return dir;
		}
		dir.append(sep).append(dd).append(sep).append(de).append(sep);
		if (hostDirOnly) {
			return dir;
		}
		return dir.append(app).append(sep).append(time).append(sep);
	}

	/**
	 * Reverse of computeStorageDir for an incident directory (with or without the trailing
	 * separator). Null when the path does not end in the incident layout.
	 */
	public WhereWhenWho generateWWW(String storageDir, boolean logFailure) {
		try {
			String[] tokens = tokens(storageDir);
			int n = tokens.length;
			if (n < 6) {
				return null;
			}
			WhereWhenWho www = new WhereWhenWho();
			www.ts = tokens[n - 1];
			www.app = tokens[n - 2];
			www.de = tokens[n - 3];
			www.dd = tokens[n - 4];
			www.mm = tokens[n - 5];
			www.yy = tokens[n - 6];
			www.ou = n > 6 ? tokens[n - 7] : null;
			String[] time = www.ts.split("-");
			www.dateTime = LocalDateTime.of(Integer.parseInt(www.yy), Integer.parseInt(www.mm),
					Integer.parseInt(www.dd), Integer.parseInt(time[0]), Integer.parseInt(time[1]),
					Integer.parseInt(time[2]));
			return www;
		} catch (Exception e) {
			if (logFailure) {
				s_logger.error("Failed to generate WWW from " + storageDir + ": " + ExceptionUtil.getDetails(e));
			}
			return null;
		}
	}

	private String[] tokens(String path) {
		List<String> tokens = new ArrayList<>();
		for (String token : path.split("[/\\\\]")) {
			if (token.length() > 0) {
				tokens.add(token);
			}
		}
		return tokens.toArray(new String[0]);
	}

	public static String computeCrashReportURL(WhereWhenWho www) {
		return computeYCurl(REPORT_PAGE, www);
	}

	/**
	 * urlPrefix followed by the report parameters de, app and ts of the incident.
	 */
	public static String computeYCurl(String urlPrefix, WhereWhenWho www) {
		String dd = www.dd.length() < 2 ? "0" + www.dd : www.dd;
		return new StringBuilder(urlPrefix).append(DEVICE).append("=").append(encode(www.de)).append("&").append(APP)
				.append("=").append(encode(appName(www.app))).append("&").append(TIME_STAMP).append("=")
				.append(www.yy).append("-").append(www.mm).append("-").append(dd).append("T").append(www.ts)
				.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public Incident transformToIncident(String storageDir) {
		WhereWhenWho www = generateWWW(storageDir, false);
		Incident incident = new Incident(www);
		incident.setStoragePath(storageDir);
		if (www != null) {
			incident.setIncidentURL(computeCrashReportURL(www));
		}
		return incident;
	}

	public String buildFilePath(String dir, String fileName) {
		return dir.endsWith(separator()) ? dir + fileName : dir + separator() + fileName;
	}

	/**
	 * Notes of the incident directory; empty notes when notes.txt is missing.
	 */
	public Notes readNotes(String storageDir) {
		String path = buildFilePath(storageDir, NOTES_FILE);
		if (!doesFileExist(path)) {
			return new Notes();
		}
		return NotesParser.parse(read(path));
	}

	/**
	 * Metadata of the incident directory; empty metadata when metadata.txt is missing.
	 */
	public MetaData readMetaData(String storageDir) {
		String path = buildFilePath(storageDir, METADATA_FILE);
		if (!doesFileExist(path)) {
			return new MetaData();
		}
		return MetaDataParser.parse(read(path));
	}

	/**
	 * An M3 metrics file holds sections headed "Date:<yyyy-MM-dd>". Returns the lines of each
	 * section by date, in file order; blank lines are dropped.
	 */
	public Map<String, List<String>> readM3Metrics(String filePath) {
		Map<String, List<String>> metrics = new LinkedHashMap<>();
		List<String> lines = read(filePath);
		if (lines == null) {
			return metrics;
		}
		List<String> section = null;
		for (String line : lines) {
			if (line.startsWith(DATE_PREFIX)) {
				section = metrics.computeIfAbsent(line.substring(DATE_PREFIX.length()).trim(), k -> new ArrayList<>());
			} else if (section != null && StringUtil.isValid(line)) {
				section.add(line);
			}
		}
		return metrics;
	}

	/**
	 * <root>/<OU>/<yyyy>/<MM>, or null when that month holds no data.
	 */
	public String getParentDir(String ou, YearMonth ym, boolean isM3) {
		String dir = new StringBuilder(isM3 ? m3RootDir() : rootDir()).append(separator()).append(ou)
				.append(separator()).append(ym.getYear()).append(separator()).append(ym.getMonthAsString()).toString();
		return storageHandler.doesFolderExist(dir) ? dir : null;
	}

	/**
	 * <root>/<OU>/<yyyy>/<MM>/<dd>, or null when that day holds no data.
	 */
	public String getParentDir(String ou, YearMonthDay ymd) {
		String dir = new StringBuilder(rootDir()).append(separator()).append(ou).append(separator())
				.append(ymd.getYear()).append(separator()).append(ymd.getMonthAsString()).append(separator())
				.append(twoDigits(ymd.day())).toString();
		return storageHandler.doesFolderExist(dir) ? dir : null;
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	public void getLeafDirectories(String parentDir, List<String> allDirs) {
		storageHandler.getLeafDirectories(parentDir, allDirs);
	}

	/**
	 * Leaf directories of the day folders from the start day to the end day of the month.
	 */
	public void getLeafDirectoriesSameMonth(String monthDir, List<String> allDirs, LocalDateTime start, LocalDateTime end) {
		getLeafDirectories(monthDir, allDirs, start.getDayOfMonth(), end.getDayOfMonth());
	}

	public void getLeafDirectoriesAfterDate(String monthDir, List<String> allDirs, LocalDateTime start) {
		getLeafDirectories(monthDir, allDirs, start.getDayOfMonth(), 31);
	}

	public void getLeafDirectoriesBeforeDate(String monthDir, List<String> allDirs, LocalDateTime end) {
		getLeafDirectories(monthDir, allDirs, 1, end.getDayOfMonth());
	}

	public void getLeafDirectoriesSameMonth(String monthDir, List<String> allDirs, Calendar start, Calendar end) {
		getLeafDirectories(monthDir, allDirs, start.get(Calendar.DATE), end.get(Calendar.DATE));
	}

	public void getLeafDirectoriesAfterDate(String monthDir, List<String> allDirs, Calendar start) {
		getLeafDirectories(monthDir, allDirs, start.get(Calendar.DATE), 31);
	}

	public void getLeafDirectoriesBeforeDate(String monthDir, List<String> allDirs, Calendar end) {
		getLeafDirectories(monthDir, allDirs, 1, end.get(Calendar.DATE));
	}

	/**
	 * Leaf directories of the day folders fromDay..toDay (both included) of the month folder.
	 */
	private void getLeafDirectories(String monthDir, List<String> allDirs, int fromDay, int toDay) {
		for (int day = fromDay; day <= toDay; day++) {
			String dayDir = monthDir + separator() + twoDigits(day);
			if (storageHandler.doesFolderExist(dayDir)) {
				storageHandler.getLeafDirectories(dayDir, allDirs);
			}
		}
	}

	/**
	 * Month directories <dir>/<yyyy>/<MM> from the month of startTime to the month of endTime
	 * (both yyyy-MM-dd[T...]) that exist.
	 */
	public List<String> filterFiles(String dir, String startTime, String endTime) {
		List<String> monthDirs = new ArrayList<>();
		try {
			LocalDate month = LocalDate.parse(startTime.substring(0, 10)).withDayOfMonth(1);
			LocalDate end = LocalDate.parse(endTime.substring(0, 10));
			while (!month.isAfter(end)) {
				String monthDir = new StringBuilder(dir).append(separator()).append(month.getYear()).append(separator())
						.append(twoDigits(month.getMonthValue())).toString();
				if (storageHandler.doesFolderExist(monthDir)) {
					monthDirs.add(monthDir);
				}
				month = month.plusMonths(1);
			}
		} catch (Exception e) {
			s_logger.error("Failed to filter month folders of " + dir + ": " + ExceptionUtil.getDetails(e));
		}
		return monthDirs;
	}

	/**
	 * Day directories <dir>/<yyyy>/<MM>/<dd> for every day from startDate to endDate (both
	 * yyyy-MM-dd[T...]); callers check which exist.
	 */
	public List<String> getFilePaths(String dir, String startDate, String endDate) {
		List<String> dayDirs = new ArrayList<>();
		LocalDate day = LocalDate.parse(startDate.substring(0, 10));
		LocalDate end = LocalDate.parse(endDate.substring(0, 10));
		while (!day.isAfter(end)) {
			dayDirs.add(new StringBuilder(dir).append(separator()).append(day.getYear()).append(separator())
					.append(twoDigits(day.getMonthValue())).append(separator()).append(twoDigits(day.getDayOfMonth()))
					.toString());
			day = day.plusDays(1);
		}
		return dayDirs;
	}

	/**
	 * True when M3 (monitoring) data is stored for the request's OU.
	 */
	public boolean isM3Mode(HttpServletRequest request) {
		return storageHandler.doesFolderExist(m3RootDir() + separator() + computeOU(request));
	}

	public String getFileName(String filePath) {
		String[] tokens = tokens(filePath);
		return tokens.length == 0 ? filePath : tokens[tokens.length - 1];
	}

	public String dumpDistributionFilePath(String storageDir) {
		return buildFilePath(storageDir, DUMPS_FILE_NAME);
	}

	/**
	 * Zips every file of the incident directory into dumpDistributionFilePath(storageDir) and
	 * returns the zip (on local disk the stored file, else the local copy that was uploaded).
	 */
	public File packDumps(StoreMan storeMan, String storageDir) throws Exception {
		StorageHandler handler = storeMan.getStorageHandler();
		String dumpsFilePath = storeMan.dumpDistributionFilePath(storageDir);
		List<String> files = new ArrayList<>();
		handler.listFilesRecursively(storageDir, files);

		File zipFile = File.createTempFile("yc-dumps", ".zip");
		String prefix = storageDir.endsWith(handler.separator()) ? storageDir : storageDir + handler.separator();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (String file : files) {
				if (file.endsWith(DUMPS_FILE_NAME) || file.endsWith(handler.separator())) {
					continue;
				}
				int index = file.indexOf(prefix);
				String entryName = index >= 0 ? file.substring(index + prefix.length()) : storeMan.getFileName(file);
				try (InputStream is = handler.getStream(file)) {
					if (is == null) {
						continue;
					}
					zos.putNextEntry(new ZipEntry(entryName.replace('\\', '/')));
					is.transferTo(zos);
					zos.closeEntry();
				}
			}
		}
		handler.create(dumpsFilePath, zipFile);
		if (!storeMan.isRemoteStorage()) {
			zipFile.delete();
			return new File(dumpsFilePath);
		}
		return zipFile;
	}

	public boolean doesFileExist(String filePath) {
		return storageHandler.doesFileExist(filePath);
	}

	public List<String> read(String storagePath) {
		return storageHandler.read(storagePath);
	}

	public InputStream getStream(String storagePath) {
		return storageHandler.getStream(storagePath);
	}

	public void create(String storagePath, List<String> content) {
		storageHandler.create(storagePath, content);
	}

	public void create(String storagePath, InputStream is) {
		storageHandler.create(storagePath, is);
	}

	public void create(String storagePath, File file) {
		storageHandler.create(storagePath, file);
	}

	public void createOrAppend(String storagePath, List<String> content) {
		storageHandler.createOrAppend(storagePath, content);
	}

	public void delete(String storagePath) {
		storageHandler.delete(storagePath);
	}

	public void deleteFolder(String storagePath) {
		storageHandler.deleteFolder(storagePath);
	}

	public List<String> listFiles(String storagePath) {
		return storageHandler.listFiles(storagePath);
	}

	public List<String> filterFiles(String folder, String filterToken) {
		return storageHandler.filterFiles(folder, filterToken);
	}

	public List<String> filterFilesByPrefix(String folder, String token) {
		return storageHandler.filterFilesByPrefix(folder, token);
	}

	public int minFolderName(String storagePath, int foldersLength) {
		return storageHandler.minFolderName(storagePath, foldersLength);
	}
}
