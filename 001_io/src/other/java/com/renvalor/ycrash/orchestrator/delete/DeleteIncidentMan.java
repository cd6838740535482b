/*
 * Deletes stored incident data older than a configured retention period, and schedules recurring
 * java.util.Timer tasks built from the same settings. startCRONJob checks a static flag and a
 * marker file, then cronJobLocalAndRemote decides which local and remote tasks to schedule;
 * getTime and getCalendar turn a setting such as "HH:mm" or "<n>min" into a first run time and a
 * repeat period. The deletion entry points (deleteIncidents, deleteIncidentsByFrequency and the
 * public deleteLocalFiles) get an end moment from createTimeRetentionPeriod and a start month from
 * startDate. They then walk date-named folders, removing whole years, then months, then days that
 * exist, and append each removed incident path plus a comma to a caller-supplied StringBuilder.
 * Other servers are reached by HTTP POSTs to URLs that buildURL makes from "host-port" entries
 * read from a DAO or a storage file.
 */
package com.renvalor.ycrash.orchestrator.delete;

import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.dao.YCServerDAO;
import com.renvalor.ycrash.dao.delete.YCAdminIncidentDeleteDAO;
import com.renvalor.ycrash.dao.delete.YCDeleteIncidentByServerDAO;
import com.renvalor.ycrash.entity.delete.YCAdminIncidentDelete;
import com.renvalor.ycrash.entity.delete.YCServerIP;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.delete.AutoDeleteIncidentsServlet;
import com.renvalor.ycrash.util.YCUtil;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class DeleteIncidentMan {

	private static final Logger s_logger = LogManager.getLogger(DeleteIncidentMan.class);
    /**
     * Separator that cronJobTriggerTime and getCalendar look for to tell an "HH:mm" clock setting
     * from a "<n>min" interval setting.
     */
    public static final String COLON = ":";
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which still fits in an int.
     * getCalendar uses it as the Timer repeat period unless a "<n>min" setting replaces it.
     */
    public static final long DEFAULT_INTERVAL = 1000 * 60 * 60 * 24;
    /**
     * The same text is also the suffix getCalendar splits on, so a setting of "30min" yields the
     * number 30.
     */
    public final static String MINUTES = "min"; // represents yc server will trigger the cron job at every specific
												// minutes
	public final static String HOURS = "hrs"; // represents yc server will trigger the cron job every day at a specific
												// hours
	public final static String TWENTY_FOURS_FORMAT = "24hr"; // represents yc server will trigger the cron job every day
																// at 23:59
	public final static String YC_AUTO_DELETE_FILE = "yc-auto-delete-in-progress.txt";
	/**
	 * Together with DEFAULT_MINUTE, this gives the 23:59 run time that getCalendar keeps when no
	 * usable "HH:mm" or "<n>min" setting is given.
	 */
	private static final int DEFAULT_HOUR = 23;
	private static final int DEFAULT_MINUTE = 59;

	/**
	 * Records hostPort in the file at storageDir, and only in the enterprise offering. An invalid
	 * hostPort returns after logging, and any storage failure is logged rather than thrown, so
	 * callers never see an error from here.
	 */
	public static void createYCAutoDeleteInProgressFile(String hostPort, HttpServletRequest request, String storageDir,
			StoreMan storeMan) {
		try {
			if (!StringUtil.isValid(hostPort)) {
				s_logger.info("Invalid yCrash server IP");
				return;
			}
			if (!CloudUtil.isDashboardInstance() && CloudUtil.isReceiverInstance()) {
			    // Nothing to do here for receivers
			}
			if (AppOffering.isEnterprise()) {
				s_logger.info("creating a yc-auto-delete-in-progress.txt file for the " + hostPort);
				// hostPort is wrapped in a one-element list, so each call hands exactly one entry
				// to createOrAppend.
				storeMan.createOrAppend(storageDir, Arrays.asList(hostPort));
				s_logger.info("created a yc-auto-delete-in-progress.txt file for the " + hostPort);
			}
		} catch (Exception e) {
			s_logger.info("Failed to store the yCrash serverIP: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Records which directories a deletion run removed. On dashboard or receiver instances a row
	 * goes to YCDeleteIncidentByServerDAO; otherwise a JSON object is appended to a per-day file
	 * in storage. Either way the record carries this server's own host-port from LCFilter, the
	 * current timestamp and a status of true.
	 */
	public static void preserveDeletedIncidentsDir(StoreMan storeMan, StringBuilder deletedDir, String serverIP) {
		if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
			YCDeleteIncidentByServerDAO serverDAO = new YCDeleteIncidentByServerDAO();
			serverDAO.insert(LCFilter.getHostPort(), BundleUploadServlet.getTimeStamp(), deletedDir.toString(), true);
		} else {
			String ts = BundleUploadServlet.getTimeStamp();
			JSONObject obj = new JSONObject();
			obj.put("server_IP", LCFilter.getHostPort());
			obj.put("last_executed", ts);
			obj.put("status", true);
			obj.put("deleted_incidents", deletedDir);

			// The path is root/OU/<date folders>/YC_AUTO_DELETE_FILE. The date folders are the
			// timestamp text before its first "T", with each "-" replaced by the storage
			// separator, so a timestamp starting "Y-MM-DD" lands in Y/MM/DD.
			String storageDir = storeMan.rootDir() + storeMan.separator() + storeMan.defaultOU(null) + storeMan.separator() + ts.split("T")[0].replace("-", storeMan.separator()) + storeMan.separator() + YC_AUTO_DELETE_FILE;
			storeMan.createOrAppend(storageDir, Arrays.asList(obj.toString()));
		}
	}

	/**
	 * Asks every known server to delete its own local files between startDate and endDate.
	 * Dashboard and receiver instances list servers from YCServerDAO; other instances read
	 * "host-port" strings from entity/yc-server.txt. deleteLocalFiles logs and swallows per-server
	 * failures, so the result is true even when some servers were unreachable. False means that
	 * listing the servers itself threw.
	 */
	public static boolean deleteLocalFilesFromAllServers(String startDate, String endDate, String requestScheme) {

		try {
			if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
				YCServerDAO ycServerDAO = new YCServerDAO();
				List<YCServerIP> serverIP = ycServerDAO.selectAll();
				if (serverIP != null && !serverIP.isEmpty()) {
					for (YCServerIP ycServerIP : serverIP) {
						// Splitting "host-port" on "-" gives buildURL the host first and the port
						// second. An entry without "-" gives a single element and therefore no
						// explicit port.
						String[] serverIPPort = ycServerIP.getServerIP().split("-");
						deleteLocalFiles(startDate, endDate, serverIPPort, requestScheme);
					}
				}
			} else {
				StoreMan storeMan = StoreMan.getInstance(null);
				Org org = CloudUtil.getOrg(null);
				String storageDir = new StringBuilder(storeMan.rootDir()).append(storeMan.separator())
						.append(storeMan.defaultOU(org)).append(storeMan.separator()).append("entity")
						.append(storeMan.separator()).append("yc-server.txt").toString();
				List<String> serverIPPorts = storeMan.read(storageDir);
				if (serverIPPorts != null && !serverIPPorts.isEmpty()) {
					for (String serverIPPort : serverIPPorts) {
						deleteLocalFiles(startDate, endDate, serverIPPort.split("-"), requestScheme);
					}
				}
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to store the yCrash serverIP: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * Sends a POST with the JSON body {"startDate", "endDate"} to the server's URL prefix plus
	 * "/delete". Errors are logged here instead of propagating, which lets
	 * deleteLocalFilesFromAllServers move on to the next server.
	 */
	private static void deleteLocalFiles(String startDate, String endDate, String[] serverIPPort, String requestScheme)
			throws Exception {
		try {
			String url = new StringBuilder(buildURL(serverIPPort, requestScheme)).append("/delete").toString();
			JSONObject req = new JSONObject();
			req.put("startDate", startDate);
			req.put("endDate", endDate);
			s_logger.info("Started deleting files from local storage: " + url);
			HTTPConnector.postRequest(url, req.toString(), "application/json");
		} catch (Exception e) {
			s_logger.error("Failed to delete at deleteLocalFiles() on http calls " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Converts a retention setting into the moment before which data counts as expired. The parser
	 * yields a period and a unit, TimeUnitType turns them into seconds, and that many seconds are
	 * subtracted from now; a normalized value of 86,400 gives the same clock time one day earlier.
	 * The cast to long drops fractional seconds. On failure null is returned, and the callers here
	 * dereference it inside their own try blocks, so an unparsable setting ends that run in its
	 * catch before anything is deleted.
	 */
	public static LocalDateTime createTimeRetentionPeriod(String time) {
		try {

			TimeFilterInput timeFormat = TimeFilterInputParser.parseBeforeEndTime(time);
			int timePeriod = timeFormat.getTimePeriod();
			TimeUnitType timeUnit = timeFormat.getTimeUnit();
			double normalizeSeconds = TimeUnitType.normalizeToSeconds(timePeriod, timeUnit);
			return LocalDateTime.now().minusSeconds((long) normalizeSeconds);
		} catch (Exception e) {
			s_logger.error("Failed to convert into day, months , years in delete incidents: "
					+ ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}

	/**
	 * Removes the folder at the M3 root plus subDir, but only if it exists. subDir is appended
	 * directly to the M3 root path with no separator added between them.
	 */
	private static void deleteYcrashM3FoldersInLocalAndRemote(StoreMan storeMan, StringBuilder subDir) {
		String m3StoragePath = new StringBuilder(storeMan.getStorageHandler().m3RootDir()).append(subDir).toString();
		if (storeMan.getStorageHandler().doesFolderExist(m3StoragePath)) {
			s_logger.info("Deleting M3 samples from: " + m3StoragePath);
			storeMan.deleteFolder(m3StoragePath);
			s_logger.info("Deleted m3 incidents from: " + m3StoragePath);
		}
	}

	// Deletes year, month and day directories from startDate up to endDate
	public static void deleteIncidentsFromStorage(LocalDate startDate, LocalDate endDate, Org org,
			StringBuilder incidentsDirs, StoreMan storeMan, String dir, String hostPort) {
		// Removes expired day-granular folders under dir/OU, coarsest first: whole year folders,
		// then month folders of endDate's year, then day folders of endDate's month. Each pass
		// moves startDate to the start of the next unit, so the next pass begins where the
		// previous one stopped. Every path actually deleted is appended to incidentsDirs with a
		// trailing comma.
		try {

			s_logger.info("deleteIncidentsFromStorage invoked");
			// deleting year
			while (startDate.getYear() < endDate.getYear()) {
				// Year pass example: with start year Y and end year Y+2, dir/OU/Y/ and dir/OU/Y+1/
				// are removed, and startDate ends at 1 January of Y+2.
				if (startDate.isBefore(endDate)) {
					try {
						StringBuilder subDir = new StringBuilder().append(storeMan.separator())
								.append(storeMan.defaultOU(org)).append(storeMan.separator())
								.append(startDate.getYear()).append(storeMan.separator());
						String storagePath = new StringBuilder(dir).append(subDir).toString();
						s_logger.info("Storage path for year delete from remote stroage " + storagePath + " on server "
								+ hostPort);
						if (storeMan.getStorageHandler().doesFolderExist(storagePath)) {
							s_logger.info("Started deleting year data from remote stroage" + storagePath
									+ " on server " + hostPort);
							storeMan.deleteFolder(storagePath);
							incidentsDirs.append(storagePath).append(",");
							s_logger.info(
									"Deleted year data from remote storage " + storagePath + " on server " + hostPort);
						}
						// Jumping to 1 January of the next year makes the month pass start at
						// January of endDate's year.
						startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
					} catch (Exception e) {
						s_logger.info(
								"Failed to delete year data from remote storage on server " + hostPort + ", due to "
										+ ExceptionUtil.getDetails(e));
						// Advancing in the catch as well keeps a failing year from being retried
						// forever.
						startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
					}
				} else {
					break;
				}
			}

			// deleting month

			while (startDate.getMonthValue() < endDate.getMonthValue()) {
				// Month numbers alone are compared. After the year pass both dates share a year,
				// so with start month 1 and end month 4, months 1, 2 and 3 are removed and
				// startDate becomes day 1 of month 4.
				if (startDate.isBefore(endDate)) {
					try {
						StringBuilder subDir = new StringBuilder().append(storeMan.separator())
								.append(storeMan.defaultOU(org)).append(storeMan.separator())
								.append(startDate.getYear()).append(storeMan.separator())
								.append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
								.append(storeMan.separator());
						String storagePath = new StringBuilder(dir).append(subDir).toString();
						s_logger.info("Storage path to delete month data from remote storage" + storagePath
								+ " on server " + hostPort);
						if (storeMan.getStorageHandler().doesFolderExist(storagePath)) {
							s_logger.info(
									"Started deleting month data from " + storagePath + " on server " + hostPort);
							storeMan.deleteFolder(storagePath);
							incidentsDirs.append(storagePath).append(",");
							s_logger.info("Deleted monthly data from remote storage" + storagePath + " on server "
									+ hostPort);
						}
						// Moving to day 1 of the next month lets the day pass start at the first
						// day of endDate's month.
						startDate = startDate.plusMonths(1).withDayOfMonth(1);
					} catch (Exception e) {
						s_logger.info(
								"Failed to delete month data from remote storage on server " + hostPort + ", due to "
										+ ExceptionUtil.getDetails(e));
					}
				} else {
					break;
				}
			}

			// deleting day

			while (startDate.getDayOfMonth() < endDate.getDayOfMonth()) {
				// Day pass: with endDate on day 10, the folders for days 1 to 9 are removed.
				// endDate's own day folder is kept because the loop stops once the day numbers
				// match.
				if (startDate.isBefore(endDate)) {
					try {
						StringBuilder subDir = new StringBuilder().append(storeMan.separator())
								.append(storeMan.defaultOU(org)).append(storeMan.separator())
								.append(startDate.getYear()).append(storeMan.separator())
								.append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
								.append(storeMan.separator())
								.append(YCUtil.getObsoluteValue(startDate.getDayOfMonth()))
								.append(storeMan.separator());
						String storagePath = new StringBuilder(dir).append(subDir).toString();
						s_logger.info("Storage path to delete day data " + storagePath + " on server " + hostPort);
						if (storeMan.getStorageHandler().doesFolderExist(storagePath)) {
							s_logger.info("Started deleting day data from  remote storage" + storagePath
									+ " on server " + storagePath);
							storeMan.deleteFolder(storagePath);
							incidentsDirs.append(storagePath).append(",");
							s_logger.info("Deleted day data from remote storage" + storagePath + " on server "
									+ hostPort);
						}
						startDate = startDate.plusDays(1);
					} catch (Exception e) {
						s_logger.info(
								"Failed to delete day data from local storage on server " + hostPort + ", due to "
										+ ExceptionUtil.getDetails(e));
					}
				} else {
					break;
				}
			}

			// Handles any days still before endDate one at a time, writing a month or day below 10
			// with a leading zero, so day 5 becomes "05".
			while (startDate.isBefore(endDate)) {
				try {
					StringBuilder subDir = new StringBuilder().append(storeMan.separator())
							.append(storeMan.defaultOU(org)).append(storeMan.separator())
							.append(startDate.getYear()).append(storeMan.separator())
							.append(startDate.getMonthValue() < 10 ? "0" + startDate.getMonthValue()
									: startDate.getMonthValue())
							.append(storeMan.separator())
							.append(startDate.getDayOfMonth() < 10 ? "0" + startDate.getDayOfMonth()
									: startDate.getDayOfMonth())
							.append(storeMan.separator());
					String storagePath = new StringBuilder(dir).append(subDir).toString();
					s_logger.info("Storage path to delete hour data on remote storage - " + storagePath
							+ " on server " + hostPort);
					if (storeMan.getStorageHandler().doesFolderExist(storagePath)) {
						s_logger.info(
								"Started deleting hour data from remote storage " + storagePath + " on server "
										+ hostPort);
						storeMan.deleteFolder(storagePath);
						incidentsDirs.append(storagePath).append(",");
						s_logger.info(
								"Deleted hour data from remote storage" + storagePath + " on server " + storagePath);
					}
					startDate = startDate.plusDays(1);
				} catch (Exception e) {
					s_logger.error("Failed to delete hour data from local storage on server " + hostPort + ", due to "
							+ ExceptionUtil.getDetails(e));
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete data in the local storage on server " + hostPort + ", due to "
					+ ExceptionUtil.getDetails(e));
		}

	}

	// Deletes year, month, day and per-second incident directories from startDate up to endDate
	public static void deleteIncidentsFromStorageByHours(LocalDateTime startDate, LocalDateTime endDate, Org org,
			StringBuilder incidentsDirs, StoreMan storeMan, String dirPath, String hostPort) {
		// Follows the same year, month and day passes as deleteIncidentsFromStorage, but on
		// LocalDateTime values. On endDate's own day the last pass walks second by second and
		// removes folders named by time of day, so only incidents older than endDate's exact time
		// are removed from that day.
		try {
			s_logger.info("deleteIncidentsFromStorageByHours invoked");
			// deleting year
			while (startDate.getYear() < endDate.getYear()) {
				// plusYears(1).withMonth(1).withDayOfMonth(1) keeps the time of day. That time
				// stays at midnight when callers start from atTime(0, 0, 0), as both callers here
				// do.
				if (startDate.isBefore(endDate)) {
					try {
						StringBuilder subDir = new StringBuilder().append(storeMan.separator())
								.append(storeMan.defaultOU(org)).append(storeMan.separator())
								.append(startDate.getYear()).append(storeMan.separator());
						String storagePath = new StringBuilder(dirPath).append(subDir).toString();
						s_logger.info("Storage path for year delete " + storagePath + " on server " + hostPort);
						if (storeMan.getStorageHandler().doesFolderExist(storagePath)) {
							s_logger.info(
									"Started deleting year data from " + storagePath + " on server " + hostPort);
							storeMan.deleteFolder(storagePath);
							incidentsDirs.append(storagePath).append(",");
							s_logger.info("Deleted data from " + storagePath + " on server " + hostPort);
						}
						startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
					} catch (Exception e) {
						s_logger.info(
								"Failed to delete year data from local storage on server " + hostPort + ", due to "
										+ ExceptionUtil.getDetails(e));
						startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
					}
				} else {
					break;
				}
			}

			// deleting month

			while (startDate.getMonthValue() < endDate.getMonthValue()) {
				// Month pass over endDate's year. It ends with startDate at day 1 of endDate's
				// month.
				if (startDate.isBefore(endDate)) {
					try {
						StringBuilder subDir = new StringBuilder().append(storeMan.separator())
								.append(storeMan.defaultOU(org)).append(storeMan.separator())
								.append(startDate.getYear()).append(storeMan.separator())
								.append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
								.append(storeMan.separator());
						String storagePath = new StringBuilder(dirPath).append(subDir).toString();
						s_logger.info("Storage path to delete month data " + storagePath + " on server " + hostPort);
						if (storeMan.getStorageHandler().doesFolderExist(storagePath)) {
							s_logger.info(
									"Started deleting month data from " + storagePath + " on server " + hostPort);
							storeMan.deleteFolder(storagePath);
							incidentsDirs.append(storagePath).append(",");
							s_logger.info("Deleted month data from " + storagePath + " on server " + hostPort);
						}
						startDate = startDate.plusMonths(1).withDayOfMonth(1);
					} catch (Exception e) {
						s_logger.info(
								"Failed to delete month data from local storage on server " + hostPort + ", due to "
										+ ExceptionUtil.getDetails(e));
					}
				} else {
					break;
				}
			}

			// deleting day

			while (startDate.getDayOfMonth() < endDate.getDayOfMonth()) {
				// Day pass. It stops at endDate's date and leaves that day to the per-second pass
				// below.
				if (startDate.isBefore(endDate)) {
					try {
						StringBuilder subDir = new StringBuilder().append(storeMan.separator())
								.append(storeMan.defaultOU(org)).append(storeMan.separator())
								.append(startDate.getYear()).append(storeMan.separator())
								.append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
								.append(storeMan.separator())
								.append(YCUtil.getObsoluteValue(startDate.getDayOfMonth()))
								.append(storeMan.separator());
						String storagePath = new StringBuilder(dirPath).append(subDir).toString();
						s_logger.info("Storage path to delete day data " + storagePath + " on server " + hostPort);
						if (storeMan.getStorageHandler().doesFolderExist(storagePath)) {
							s_logger.info(
									"Started deleting day data from " + storagePath + " on server " + storagePath);
							storeMan.deleteFolder(storagePath);
							incidentsDirs.append(storagePath).append(",");
							s_logger.info("Deleted day data from " + storagePath + " on server " + storagePath);
						}
						startDate = startDate.plusDays(1);
					} catch (Exception e) {
						s_logger.info(
								"Failed to delete day data from local storage on server " + hostPort + ", due to "
										+ ExceptionUtil.getDetails(e));
					}
				} else {
					break;
				}
			}

			// Per-second pass on endDate's day. Each step builds
			// dirPath/OU/yyyy/MM/dd/<host>/yc/<hour>-<minute>-<second>/, where <host> is the part
			// of this server's host-port before the first "-". Starting at midnight with endDate
			// at 10:30:00, this makes 37,800 existence checks, one per second.
			while (startDate.isBefore(endDate)) {
				try {
					StringBuilder subDir = new StringBuilder().append(storeMan.separator())
							.append(storeMan.defaultOU(org)).append(storeMan.separator())
							.append(startDate.getYear()).append(storeMan.separator())
							.append(startDate.getMonthValue() < 10 ? "0" + startDate.getMonthValue()
									: startDate.getMonthValue())
							.append(storeMan.separator())
							.append(startDate.getDayOfMonth() < 10 ? "0" + startDate.getDayOfMonth()
									: startDate.getDayOfMonth())
							.append(storeMan.separator()).append(LCFilter.getHostPort().split("-")[0])
							.append(storeMan.separator()).append("yc").append(storeMan.separator())
							.append(YCUtil.getObsoluteValue(startDate.getHour())).append("-")
							.append(YCUtil.getObsoluteValue(startDate.getMinute())).append("-")
							.append(YCUtil.getObsoluteValue(startDate.getSecond())).append(storeMan.separator());
					String storagePath = new StringBuilder(dirPath).append(subDir).toString();
					s_logger.info("Storage path to delete hour data - " + storagePath + " on server " + hostPort);
					if (storeMan.getStorageHandler().doesFolderExist(storagePath)) {
						s_logger.info(
								"Started deleting hour data from " + storagePath + " on server " + hostPort);
						storeMan.deleteFolder(storagePath);
						incidentsDirs.append(storagePath).append(",");
						s_logger.info("Deleted hour data from " + storagePath + " on server " + storagePath);
					}
					startDate = startDate.plusSeconds(1);
				} catch (Exception e) {
					s_logger.error("Failed to delete hour data from local storage on server " + hostPort + ", due to "
							+ ExceptionUtil.getDetails(e));
					// Advancing in the catch as well keeps one failing second from stalling the
					// walk.
					startDate = startDate.plusSeconds(1);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete data in the local storage on server " + hostPort + ", due to "
					+ ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Removes directoryPath/<year>/ for startDate's year if it exists. Errors are logged, not
	 * thrown.
	 */
	private static void deleteArchivedSharedFolderyearWise(LocalDate startDate, StoreMan storeMan,
			String directoryPath) {
		try {
			s_logger.info("Deleted " + directoryPath + " based on year wise");
			String archivedDirPath = directoryPath + storeMan.separator() + startDate.getYear() + storeMan.separator();
			s_logger.info("Direcotory path" + archivedDirPath + " based on year wise");
			if (storeMan.getStorageHandler().doesFolderExist(archivedDirPath)) {
				s_logger.info("Deleting archived path based on year from: " + archivedDirPath);
				storeMan.deleteFolder(archivedDirPath);
				s_logger.info("Deleting archived path based on year from: " + archivedDirPath);
			}
		} catch (Exception e) {
			s_logger.error("failed to delete from the " + directoryPath + " on month wise:+ "
					+ ExceptionUtil.getBriefDetails(e));
		}

	}

	/**
	 * Removes directoryPath/<year>/<month>/ for startDate if it exists. Errors are logged, not
	 * thrown.
	 */
	private static void deleteArchivedSharedFolderMonthWise(LocalDate startDate, StoreMan storeMan,
			String directoryPath) {
		try {
			s_logger.info("Deleted " + directoryPath + " based on month wise");
			String dirPath = new StringBuilder(directoryPath).append(storeMan.separator()).append(startDate.getYear())
					.append(storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
					.append(storeMan.separator()).toString();
			s_logger.info("Direcotory path" + dirPath + " based on month wise");
			if (storeMan.getStorageHandler().doesFolderExist(dirPath)) {
				s_logger.info("Deleting archived path based on month from: " + dirPath);
				storeMan.deleteFolder(dirPath);
				s_logger.info("Deleting archived path based on month from: " + dirPath);
			}
		} catch (Exception e) {
			s_logger.error("failed to delete from the " + directoryPath + " on month wise:+ "
					+ ExceptionUtil.getBriefDetails(e));
		}

	}

	/**
	 * Deletes the day wise folder of the given date inside directoryPath.
	 */
	private static void deleteArchivedSharedFolderDayWise(LocalDate startDate, StoreMan storeMan,
			String directoryPath) {
		try {
			s_logger.info("Deleted " + directoryPath + " based on d wise");
			String dirPath = new StringBuilder(directoryPath).append(storeMan.separator()).append(startDate.getYear())
					.append(storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
					.append(storeMan.separator()).append(startDate.getDayOfYear()).append(storeMan.separator())
					.toString();
			s_logger.info("Direcotory path " + dirPath + " based on year wise");
			// Deletion happens only when the built folder exists, so a missing folder produces
			// nothing apart from log lines.
			if (storeMan.getStorageHandler().doesFolderExist(dirPath)) {
				s_logger.info("Deleting archived path based on month from: " + dirPath);
				storeMan.deleteFolder(dirPath);
				s_logger.info("Deleting archived path based on month from: " + dirPath);
			}
		} catch (Exception e) {
			s_logger.error("failed to delete from the " + directoryPath + " on day wise:+ "
					+ ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 * Deletes one M3 folder built from the M3 root and subDir. When startDate and endDate fall in
	 * different months, the last four characters of subDir are dropped first. With a one-character
	 * separator, "/OU/Y/MM/DD/" becomes "/OU/Y/MM", so a whole month is removed instead of a day.
	 */
	private static void deleteYcrashM3Folder(LocalDate startDate, LocalDate endDate, StoreMan storeMan,
			StringBuilder subDir) {
		StringBuilder m3StoragePath = new StringBuilder(storeMan.getStorageHandler().m3RootDir());

		if (startDate.getMonthValue() != endDate.getMonthValue()) {
			int charToTrim = 4;
			m3StoragePath.append(subDir.substring(0, subDir.length() - charToTrim));
		} else {
			m3StoragePath.append(subDir).toString();
		}

		String m3Dir = m3StoragePath.toString();
		if (storeMan.getStorageHandler().doesFolderExist(m3Dir)) {
			s_logger.info("Deleting M3 samples from: " + m3Dir);
			storeMan.deleteFolder(m3Dir);
			s_logger.info("Deleted m3 incidents from: " + m3Dir);
		}
	}

	/**
	 * Prunes the archived tree, the shared tree or both, as the two flags select, from startDate
	 * to endDate. It then deletes one compressed log file for startDate's day, found under the
	 * logDir system property.
	 */
	public static void deleteLogsFromOtherFolders(LocalDate startDate, Org org, StoreMan storeMan, LocalDate endDate,
			Boolean isArchived, Boolean isShared, String hostPort) {
		try {
			if (isArchived) {
				deleteArchivedSharedFoldersRemote(S3FormBuilder.S3_ARCHIVED_DIR, storeMan, startDate, endDate, hostPort);
			}
			if (isShared) {
				deleteArchivedSharedFoldersRemote(S3FormBuilder.S3_SHARED_DIR, storeMan, startDate, endDate, hostPort);
			}
			// The path is <logDir>/logs/<year>-<month>/yc-<month>-<day>-<year>-1.log.gz, so only
			// the "-1" file of startDate's single day is touched. If logDir is unset, new
			// StringBuilder(null) throws a NullPointerException; the catch logs it after the
			// archived and shared deletions have already run.
			String logsDir = new StringBuilder(System.getProperty("logDir")).append(storeMan.separator())
					.append("logs").append(storeMan.separator()).append(startDate.getYear()).append("-")
					.append(YCUtil.getObsoluteValue(startDate.getMonthValue())).append(storeMan.separator())
					.append("yc-").append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
					.append("-").append(YCUtil.getObsoluteValue(startDate.getDayOfMonth())).append("-")
					.append(startDate.getYear()).append("-").append("1").append(".log.gz").toString();

			if (storeMan.getStorageHandler().doesFolderExist(logsDir)) {
				s_logger.info("Deleting logs logsDir: " + logsDir);
				storeMan.delete(logsDir);
				s_logger.info("Deleted logs logsDir: " + logsDir);
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete the files from the archived and shared folders in remote storage"
					+ ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 * Runs year, month and day passes like deleteIncidentsFromStorage, but directly under rootDir
	 * with no OU segment, and the removed paths are not recorded. The day segment is the plain day
	 * number, while the month goes through YCUtil.getObsoluteValue.
	 */
	public static void deleteArchivedSharedFoldersRemote(String rootDir, StoreMan storeMan, LocalDate startDate,
			LocalDate endDate, String hostPort) {
		try {
			s_logger.info("deleteArchivedSharedFoldersRemote is invoked for the rootDir " + rootDir);
			// The month and day passes run after the year loop, once startDate has reached
			// endDate's year.
			while (startDate.getYear() < endDate.getYear()) {

				// Removes the whole-year folder rootDir/<year>, then jumps to 1 January of the
				// next year.
				if (startDate.isBefore(endDate)) {
					try {
						String yearFolder = new StringBuilder(rootDir).append(storeMan.separator())
								.append(startDate.getYear()).toString();
						s_logger.info("Storage path for yearly delete from remoteStroage  " + rootDir + " on server "
								+ hostPort);
						if (storeMan.getStorageHandler().doesFolderExist(yearFolder)) {
							s_logger.info("Started deleting year data from remote Storage  " + rootDir + " on server "
									+ hostPort);
							storeMan.deleteFolder(yearFolder);
							s_logger.info("Deleted data from " + rootDir + " on server " + hostPort);
						}
						startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
					} catch (Exception e) {
						s_logger.info("Failed to delete yearly data from remote storage on " + rootDir + " server "
								+ hostPort + ", due to " + ExceptionUtil.getDetails(e));
						startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
					}
				} else {
					break;
				}
			}

					// Month pass within endDate's year. It leaves startDate at day 1 of endDate's
					// month.
					while (startDate.getMonthValue() < endDate.getMonthValue()) {
						if (startDate.isBefore(endDate)) {
							try {
								String monthFolder = new StringBuilder(rootDir).append(storeMan.separator())
										.append(startDate.getYear()).append(storeMan.separator())
										.append(YCUtil.getObsoluteValue(startDate.getMonthValue())).toString();

								s_logger.info("Storage path to delete month data from remote storage" + rootDir
										+ " on server " + hostPort);
								if (storeMan.getStorageHandler().doesFolderExist(monthFolder)) {
									s_logger.info("Started deleting year data from remote Storage  " + rootDir
											+ " on server " + hostPort);
									storeMan.deleteFolder(monthFolder);
									s_logger.info("Deleted yearly data from remote storage  " + rootDir + " on server "
											+ hostPort);
								}
								startDate = startDate.plusMonths(1).withDayOfMonth(1);
							} catch (Exception e) {
								s_logger.info("Failed to delete monthly data from remote storage on " + rootDir
										+ " server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
							}
						} else {
							break;
						}
					}

					// day folder

					while (startDate.getDayOfMonth() < endDate.getDayOfMonth()) {
						// Day pass. endDate's own day is kept because the loop ends once the day
						// numbers match.
						if (startDate.isBefore(endDate)) {
							try {
								String dayFolder = new StringBuilder(rootDir).append(storeMan.separator())
										.append(startDate.getYear()).append(storeMan.separator())
										.append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
										.append(storeMan.separator()).append(startDate.getDayOfMonth())
										.append(storeMan.separator()).toString();

								s_logger.info("Storage path for monthly delete from remoteStroage  " + rootDir
										+ " on server " + hostPort);
								if (storeMan.getStorageHandler().doesFolderExist(dayFolder)) {
									s_logger.info("Started deleting day data from remote Storage  " + rootDir
											+ " on server " + hostPort);
									storeMan.deleteFolder(dayFolder);
									s_logger.info("Started deleted day data from remote storage  " + rootDir
											+ " on server " + hostPort);
								}
								startDate = startDate.plusDays(1);
							} catch (Exception e) {
								s_logger.info("Failed to delete day data from remote storage on " + rootDir
										+ " server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
							}
						} else {
							break;
						}
					}
		} catch (Exception e) {
			s_logger.error("Failed to delete data in the remote storage on server " + hostPort + ", due to "
					+ ExceptionUtil.getDetails(e));
		}
	}

	// deleting date named (yyyy-M-d) shared and archived folders up to endDate
	public static void deleteArchivedSharedFolders(String path, LocalDate endDate, StoreMan storeMan, String hostPort) {
		// Listing uses java.io.File directly, so it reads the local filesystem, while deletion
		// goes through storeMan. listFiles returns null when the path is missing or is not a
		// directory, and the call then ends after a log message.
		try {
			s_logger.info("Attempting to delete data from " + path + " in local storage on server " + hostPort);
			File file = new File(path);
			File[] listFiles = file.listFiles();
			if (listFiles == null) {
				s_logger.info("Couldn't find folders/files on " + path + " in local storage on server " + hostPort);
				return;
			}
			for (File folder : listFiles) {
				String name = folder.getName();
				try {
					s_logger.info("Deleting folder " + name + " from local storage on server " + hostPort);
					// Folder names are split on "-" to choose single- or double-letter month and
					// day patterns: "<year>-3-15" uses "yyyy-M-dd" and "<year>-11-5" uses
					// "yyyy-MM-d". A name that lacks three numeric parts or fails to parse throws;
					// it is logged and skipped, and the loop continues.
					String[] date = name.split("-");
					int parseIntMonth = Integer.parseInt(date[1]);
					int parseDate = Integer.parseInt(date[2]);
					String monthValue = parseIntMonth < 10 ? "M" : "MM";
					String dateValue = parseDate < 10 ? "d" : "dd";
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-" + monthValue + "-" + dateValue + "");
					LocalDate localDate = LocalDate.parse(name, formatter);
					// Folders dated on or before endDate are deleted, so the cut-off day itself is
					// included here, unlike the strictly-earlier test used for graphs.
					if (localDate.isBefore(endDate) || localDate.isEqual(endDate)) {
						s_logger.info("Deleting the folder " + name + " from local storage on server " + hostPort);
						storeMan.delete(path + File.separator + name);
						s_logger.info("Deleted folder " + name + " from local storage on server " + hostPort);
					}
				} catch (Exception e) {
					s_logger.error("Failed to delete the folder " + name + " from local storage on server " + hostPort
							+ ", due to " + ExceptionUtil.getBriefDetails(e));
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete the data from " + path + " on server " + hostPort + ", due to "
					+ ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 * Deletes files in the upload directory's "graphs" folder whose last-modified date, read in
	 * the system default time zone, is strictly before endDate; files dated endDate itself stay.
	 * Each file is handled in its own try, so one failure does not stop the rest.
	 */
	public static void deleteCurrentDirectoryGraphs(LocalDate endDate, StoreMan storeMan, String hostPort) {
		try {
			String currentDir = FileUtil.getUploadDir() + File.separatorChar + "graphs";
			s_logger.info("Graphs directory in local storage " + currentDir + " on server " + hostPort);
			if (!storeMan.getStorageHandler().doesFolderExist(currentDir)) {
				return;
			}
			File folder = new File(currentDir);
			File[] files = folder.listFiles();
			if (files == null) {
				s_logger.info("Graphs are not present in " + currentDir + " on server " + hostPort);
				return;
			}

			for (File file : files) {
				try {
					long lastModified = file.lastModified();
					LocalDate fileModifiedDate = LocalDateTime
							.ofInstant(Instant.ofEpochMilli(lastModified), ZoneId.systemDefault()).toLocalDate();
					s_logger.info("Attempting to delete graph " + file.getName() + " from local storage, created date"
							+ fileModifiedDate.getYear() + "-" + fileModifiedDate.getMonthValue() + "-"
							+ fileModifiedDate.getDayOfMonth() + " on server " + hostPort);
					s_logger.info("Graphs will be deleted from " + fileModifiedDate.getDayOfMonth() + "-"
							+ fileModifiedDate.getMonthValue() + "-" + fileModifiedDate.getYear() + " to "
							+ endDate.getDayOfMonth() + "-" + endDate.getMonthValue() + "-" + endDate.getYear() + " on server " + hostPort);
					if (fileModifiedDate.isBefore(endDate)) {
						s_logger.info("Deleting the graph " + file.getName() + " " + fileModifiedDate.getYear() + "-"
								+ fileModifiedDate.getMonthValue() + "-" + fileModifiedDate.getDayOfMonth()
								+ "day before deleting");
						// File.delete is called directly rather than through storeMan, so this
						// acts on the local disk.
						file.delete();
						s_logger.info("Deleted the current folder image graph from the " + fileModifiedDate.getYear()
								+ "-" + fileModifiedDate.getMonthValue() + "-" + fileModifiedDate.getDayOfMonth()
								+ "day before deleting");
					}
				} catch (Exception e) {
					s_logger.error("Failed to delete the current graphs from the local storage"
							+ ExceptionUtil.getBriefDetails(e));
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete data from the current folder from local storage on server " + hostPort
					+ ", due to " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Returns TRUE only when startDate is strictly before endDate. Equal dates give FALSE, and so
	 * does any exception, such as one caused by a null argument.
	 */
	public static Boolean isEqualOrBeforeGraphs(LocalDate startDate, LocalDate endDate) {
		try {
			s_logger.info("startdate of the graphs" + startDate.getDayOfMonth() + "-" + startDate.getMonthValue()
					+ "-" + startDate.getYear());
			s_logger.info("end of the graphs" + endDate.getDayOfMonth() + "-" + endDate.getMonthValue() + "-"
					+ endDate.getYear());
			if (startDate.isBefore(endDate)) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete at isEqualOrBeforeGraphs: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Builds rootDir/<year>-<month>-<day> with the month unpadded and the day padded to two
	 * digits, so month 3, day 5 gives "<year>-3-05".
	 */
	public static String getLocalDiskDir(String rootDir, LocalDate startDate, StoreMan storeMan) {
		String getDayValue = startDate.getDayOfMonth() < 10 ? "0" + startDate.getDayOfMonth()
				: String.valueOf(startDate.getDayOfMonth());
		return new StringBuilder(rootDir).append(storeMan.separator()).append(startDate.getYear()).append("-")
				.append(startDate.getMonthValue()).append("-").append(getDayValue).toString();
	}

	/**
	 * Builds rootDir/<year>/<month>/<day>/ with an unpadded month, a two-digit day and a trailing
	 * separator, for example "<year>/3/05/".
	 */
	public static String getRemoteDir(String rootDir, LocalDate startDate, StoreMan storeMan) {
		String getDayValue = startDate.getDayOfMonth() < 10 ? "0" + startDate.getDayOfMonth()
				: String.valueOf(startDate.getDayOfMonth());
		return new StringBuilder(rootDir).append(storeMan.separator()).append(startDate.getYear())
				.append(storeMan.separator()).append(startDate.getMonthValue()).append(storeMan.separator())
				.append(getDayValue).append(storeMan.separator()).toString();
	}

	/**
	 * Builds a start date from folder names. StoreMan.minFolderName returns a year for dir, then a
	 * month for dir/<year>, and the two are joined as "<year>-<month>-01" and parsed.
	 * isYcrashM3Path only decides whether the OU segment follows rootDir. If anything throws, the
	 * fixed fallback date in the final return is used.
	 */
	public static LocalDate startDate(Org org, StoreMan storeMan, String rootDir, int folderLength,
			Boolean isYcrashM3Path) {
		try {
			StringBuilder dir = isYcrashM3Path
					? new StringBuilder().append(rootDir).append(storeMan.separator()).append(storeMan.defaultOU(org))
					: new StringBuilder().append(rootDir);
			int year = storeMan.minFolderName(dir.toString(), folderLength);
			// dir.append modifies the same builder, so the month lookup runs in dir/<year> rather
			// than in dir.
			int month = storeMan.minFolderName(
					dir.append(storeMan.separator()).append(year).toString(), folderLength);
			return LocalDate
					.parse(new StringBuilder().append(year).append("-")
							.append(YCUtil.getObsoluteValue(month)).append("-").append("01"));
		} catch (Exception e) {
			s_logger.error("Failed to delete storagePath: " + ExceptionUtil.getDetails(e));
		}
		return LocalDate.parse("2018-01-01");
	}
	
	/**
	 * On dashboard instances, runs deleteIncidentsByFrequency once per row from
	 * YCAdminIncidentDeleteDAO, with an Org holding only that row's id, a StoreMan for it, the
	 * row's own frequency and an empty hostPort. autoDeleteFreqData is read only on other
	 * instances, which use the shared StoreMan and the given hostPort.
	 */
	public static void deleteIncidents(String requestScheme, AutoDeleteFrequencyData autoDeleteFreqData,
			String hostPort) {
		try {
			if (CloudUtil.isDashboardInstance()) {
				YCAdminIncidentDeleteDAO adminDAO = new YCAdminIncidentDeleteDAO();
				List<YCAdminIncidentDelete> frequencies = adminDAO.selectAll();
				for (YCAdminIncidentDelete frequency : frequencies) {
					Org org = new Org();
					org.setOrgId(frequency.getOrgId());
					StoreMan storeMan = new StoreMan(org);
					// A fresh StringBuilder per org keeps each org's collected deleted paths
					// separate.
					StringBuilder incidentsDirs = new StringBuilder();
					deleteIncidentsByFrequency(org, storeMan, incidentsDirs, requestScheme,
							frequency.getDeleteFrequency(), "");
				}
			} else {
				StoreMan storeMan = StoreMan.getInstance(null);
				StringBuilder incidentsDirs = new StringBuilder();
				s_logger.info("deleteIncidents method is invoked in EE");
				deleteIncidentsByFrequency(null, storeMan, incidentsDirs, requestScheme, autoDeleteFreqData, hostPort);
			}

		} catch (Exception e) {
			s_logger.error("failed to delete at deleteincidents()" + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	
	/**
	 * Prunes local-disk data only. The retention is the local temp period when valid, otherwise
	 * the incident period, and the single end moment derived from it is shared by every step. The
	 * steps are per-second incident and M3 deletion, then date-named archived and shared folders
	 * up to and including the end day, then graphs strictly older than it.
	 */
	public static void deleteLocalFiles(AutoDeleteFrequencyData autoDeleteFreqData, String hostPort) {
		try {
			StoreMan storeMan = new StoreMan(LocalDiskHandler.getInstance());
			StringBuilder incidentsDirs = new StringBuilder();
			String localTempRetentionPeriod = autoDeleteFreqData.getLocalTempRetentionPeriod();
			String retentionPeriod = StringUtil.isValid(localTempRetentionPeriod) ? localTempRetentionPeriod
					: autoDeleteFreqData.getIncidentRetentionPeriod();
			s_logger.info("Started deleting files from the local storage on server " + hostPort
					+ ". Retention period - " + retentionPeriod);

			// local storage
			LocalDateTime endDateTime = createTimeRetentionPeriod(retentionPeriod);
			s_logger.info("CRON job will delete data till " + endDateTime.getDayOfMonth() + "-"
					+ endDateTime.getMonthValue() + "-" + endDateTime.getYear());
			// Starts at midnight of the month that startDate finds under the local root. The M3
			// tree below gets its own start from m3RootDir but uses the same end moment.
			LocalDateTime startDateTime = startDate(null, storeMan, storeMan.rootDir(), 3, Boolean.TRUE)
					.atTime(0, 0, 0);
			s_logger.info("CRON job will start deleting ycrash folder from " + startDateTime.getDayOfMonth() + "-"
					+ startDateTime.getMonthValue() + "-" + startDateTime.getYear() + " on server " + hostPort);
			deleteIncidentsFromStorageByHours(startDateTime, endDateTime, null, incidentsDirs, storeMan,
					storeMan.rootDir(), hostPort);

			// m3

			LocalDateTime startDateTimeM3 = startDate(null, storeMan, storeMan.m3RootDir(), 3, Boolean.TRUE)
					.atTime(0, 0, 0);
			s_logger.info("CRON job will start deleting ycrash M3 folder from " + startDateTimeM3.getDayOfMonth() + "-"
					+ startDateTimeM3.getMonthValue() + "-" + startDateTimeM3.getYear() + " on server " + hostPort);
			deleteIncidentsFromStorageByHours(startDateTimeM3, endDateTime, null, incidentsDirs, storeMan,
					storeMan.m3RootDir(), hostPort);

			// archive

			s_logger.info("CRON job will start deleting archive folder from the local storage on server " + hostPort);
			deleteArchivedSharedFolders(FileUtil.getArchivedDir(), endDateTime.toLocalDate(), storeMan, hostPort);
			s_logger.info("Deleted archived folder from the local storage on srrver " + hostPort);

			// shared folder
			s_logger.info("CRON job will start deleting shared folder from the local storage on server " + hostPort);
			deleteArchivedSharedFolders(FileUtil.getSharedDir(), endDateTime.toLocalDate(), storeMan, hostPort);
			s_logger.info("Deleted shared folder from the local storage on server " + hostPort);

			// current folder
			s_logger.info("CRON job will start deleting current folder from the local storage on server " + hostPort);
			deleteCurrentDirectoryGraphs(endDateTime.toLocalDate(), storeMan, hostPort);
			s_logger.info("Deleted current folder from the local storage on server " + hostPort);
		} catch (Exception e) {
			s_logger.error("Failed to delete data from local storage using CRON job on server " + hostPort + ", due to "
					+ ExceptionUtil.getBriefDetails(e));
		}
	}

	
	/**
	 * Performs day-granular pruning through the given StoreMan. The incident and M3 trees are
	 * cleared up to, but not including, the end date, and then the archived and shared trees are
	 * pruned through deleteLogsFromOtherFolders.
	 */
	public static void deleteIncidentsByFrequency(Org org, StoreMan storeMan, StringBuilder incidentsDirs,
			String requestScheme, AutoDeleteFrequencyData selectedFrequency, String hostPort) {
		try {
			s_logger.info("deleteIncidentsByFrequency is invoked on server " + hostPort);

			// remote storage
			String incidentRetentionPeriod = selectedFrequency.getIncidentRetentionPeriod();
			s_logger.info("Started deleting files from the remote storage on server " + hostPort
					+ ". Retention period - " + incidentRetentionPeriod);
			// Only a null retention skips the run here. An unparsable one reaches
			// createTimeRetentionPeriod, and its null result makes the toLocalDate call throw into
			// the catch.
			if (incidentRetentionPeriod == null) {
				s_logger.info("incident retention period is null so it wont trigger the cron job in remote");
				return;
			}
			LocalDate endDate = createTimeRetentionPeriod(incidentRetentionPeriod).toLocalDate();
			s_logger.info("CRON job will delete data till from remote storage " + endDate.getDayOfMonth() + "-"
					+ endDate.getMonthValue() + "-" + endDate.getYear());
			// Both incident-tree start lookups use folderLength 3 with the OU segment, matching
			// the OU/year/month layout that deleteIncidentsFromStorage walks.
			LocalDateTime startDate = startDate(null, storeMan, storeMan.rootDir(), 3, Boolean.TRUE).atTime(0, 0, 0);
			s_logger.info("CRON job will start deleting ycrash folder from remote stroage " + startDate.getDayOfMonth()
					+ "-" + startDate.getMonthValue() + "-" + startDate.getYear() + " on server " + hostPort);
			deleteIncidentsFromStorage(startDate.toLocalDate(), endDate, null, incidentsDirs, storeMan,
					storeMan.rootDir(), hostPort);

			// m3

			LocalDateTime startDateM3 = startDate(null, storeMan, storeMan.m3RootDir(), 3, Boolean.TRUE)
					.atTime(0, 0, 0);
			s_logger.info("CRON job will start deleting ycrash M3 folder from remote storage" + startDateM3.getDayOfMonth()
					+ "-" + startDateM3.getMonthValue() + "-" + startDateM3.getYear() + " on server " + hostPort);
			deleteIncidentsFromStorage(startDateM3.toLocalDate(), endDate, null, incidentsDirs, storeMan,
					storeMan.m3RootDir(), hostPort);
			// archive

			LocalDateTime startDateArchive = startDate(null, storeMan, S3FormBuilder.S3_ARCHIVED_DIR, 2, Boolean.FALSE)
					.atTime(0, 0, 0);
			s_logger.info("CRON job will start deleting archive folder from remote storage" + startDateArchive.getDayOfMonth()
					+ "-" + startDateArchive.getMonthValue() + "-" + startDateArchive.getYear() + " on server "
					+ hostPort);
			// This flag pair selects only the archived tree, and the call below selects only the
			// shared tree. Each call also removes the day's log file for its own start date.
			deleteLogsFromOtherFolders(startDateArchive.toLocalDate(), null, storeMan, endDate,
					Boolean.TRUE, Boolean.FALSE, hostPort);

			// shared folder

			LocalDateTime startDateShared = startDate(null, storeMan, S3FormBuilder.S3_SHARED_DIR, 2, Boolean.FALSE)
					.atTime(0, 0, 0);
			s_logger.info("CRON job will start deleting shared folder from remote storage" + startDateShared.getDayOfMonth()
					+ "-" + startDateShared.getMonthValue() + "-" + startDateShared.getYear() + " on server "
					+ hostPort);
			deleteLogsFromOtherFolders(startDateShared.toLocalDate(), null, storeMan, endDate,
					Boolean.FALSE, Boolean.TRUE, hostPort);

		} catch (Exception e) {
			s_logger.error("Failed to delete data from the remote storage on server " + hostPort + ", due to "
					+ ExceptionUtil.getBriefDetails(e));
		}
	}

	
	/**
	 * Servers are tried in list order with a POST; failures are logged and skipped. The first one
	 * that answers decides the result, which is whether that server's host-port equals this
	 * server's. So the result is true only on the instance that is itself the earliest reachable
	 * entry; a missing list, an empty list or no reachable server gives false.
	 */
	public static boolean isServerActive(String requestScheme) {
		try {
			if (CloudUtil.isDashboardInstance()) {
				YCServerDAO dao = new YCServerDAO();
				List<YCServerIP> serverIPs = dao.selectAll();
				if (serverIPs == null || serverIPs.isEmpty()) {
					return false;
				}
				for (YCServerIP ycServerIP : serverIPs) {
					String[] serverIPPort = ycServerIP.getServerIP().split("-");
					String url = buildURL(serverIPPort, requestScheme);
					try {
						HTTPConnector.postRequest(url.toString(), null, "application/json");
						return LCFilter.getHostPort().equals(ycServerIP.getServerIP());
					} catch (Exception e) {
						s_logger.error("yc server is not alive: " + ycServerIP);
					}
				}
				return false;
			} else {
				StoreMan storeMan = StoreMan.getInstance(null);
				// Non-dashboard instances read the entries as "host-port" strings from
				// entity/YC_AUTO_DELETE_FILE in the default OU.
				String storageDir = new StringBuilder(storeMan.rootDir()).append(storeMan.separator())
						.append(storeMan.defaultOU(null)).append(storeMan.separator()).append("entity")
						.append(storeMan.separator()).append(YC_AUTO_DELETE_FILE).toString();
				List<String> serverIPPorts = storeMan.read(storageDir);
				if (serverIPPorts == null || serverIPPorts.isEmpty()) {
					return false;
				}
				for (String ycServerIP : serverIPPorts) {
					String[] serverIPPort = ycServerIP.split("-");
					String url = buildURL(serverIPPort, requestScheme);
					try {
						HTTPConnector.postRequest(url.toString(), null, "application/json", null);
						return LCFilter.getHostPort().equals(ycServerIP);
					} catch (Exception e) {
						s_logger.error("Failed to make call to " + ycServerIP + ", due to "
								+ ExceptionUtil.getBriefDetails(e));
						s_logger.error("yc server is not alive: " + ycServerIP);
					}
				}
				return false;
			}

		} catch (Exception e) {
			s_logger.error("Failed to check yc server status: " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	/**
	 * Reads the same "host-port" list as isServerActive and sends a POST with a null body to each
	 * server's URL prefix, continuing past failures. A missing or empty list returns at once.
	 */
	public static void createYcAUtoDeleteFile(String requestScheme) {
		StoreMan storeMan = StoreMan.getInstance(null);
		String storageDir = new StringBuilder(storeMan.rootDir()).append(storeMan.separator())
				.append(storeMan.defaultOU(null)).append(storeMan.separator()).append("entity")
				.append(storeMan.separator()).append(YC_AUTO_DELETE_FILE).toString();
		List<String> serverIPPorts = storeMan.read(storageDir);
		if (serverIPPorts == null || serverIPPorts.isEmpty()) {
			return;
		}
		for (String ycServerIP : serverIPPorts) {
			String[] serverIPPort = ycServerIP.split("-");
			String url = buildURL(serverIPPort, requestScheme);
			try {
				HTTPConnector.postRequest(url.toString(), null, "application/json", null);
			} catch (Exception e) {
				s_logger.error(
						"Failed to make call to " + ycServerIP + ", due to " + ExceptionUtil.getBriefDetails(e));
				s_logger.error("yc server is not alive: " + ycServerIP);
			}
		}
	}

	/**
	 * Builds a URL prefix through a mock request. The port is set only when there are exactly two
	 * parts, so ["host", "8080"] gets port 8080 while ["host"] leaves it unset. A non-numeric port
	 * throws a NumberFormatException to the caller.
	 */
	private static String buildURL(String[] serverIPPort, String requestScheme) {
		MockHttpServletRequest childRequest = new MockHttpServletRequest();
		childRequest.setServerName(serverIPPort[0]);
		childRequest.setScheme(requestScheme);
		if (serverIPPort.length == 2) {
			childRequest.setServerPort(Integer.valueOf(serverIPPort[1]));
		}
		return ShareURLUtil.urlPrefix(childRequest);
	}

	/**
	 * Set only by startCRONJob and never cleared in this class, so startCRONJob gets past its
	 * check at most once per loaded class.
	 */
	private static boolean isCRONJobLaunched = Boolean.FALSE;

	/**
	 * synchronized together with the flag stops concurrent callers from both scheduling. The flag
	 * is set before the settings and marker-file checks, so a call that returns early at either
	 * check still makes every later call short-circuit.
	 */
	public static synchronized void startCRONJob(HttpServletRequest request, String hostPort, String storageDir,
			StoreMan storeMan) {
		s_logger.info(hostPort + " attempting to start the delete CRON job.");
		if (isCRONJobLaunched) {
			s_logger.info("CRON Job already launched. Short-circuiting the operation! " + hostPort);
			return;
		}
		isCRONJobLaunched = Boolean.TRUE;

		AutoDeleteFrequencyData data = AutoDeleteIncidentsServlet.getAutoFreqData();
		if (data == null) {
			s_logger.info("auto-delete-settings.json is not valid or didn't passed " + hostPort);
			return;
		}
		// if yc-auto-delete-in-progress.txt exists then skip triggering the cron
		// job

		if (storeMan.doesFileExist(storageDir)) {
			s_logger.info("yc-auto-delete-in-progress.txt file is exists. Delete CRON job will be skipped for  "
					+ hostPort);
			return;
		}

		cronJobLocalAndRemote(request, data, storageDir, storeMan, hostPort);
	}

	/**
	 * Schedules a local and a remote Timer task from the auto-delete settings. The local task
	 * prefers runLocalTempJobAt and otherwise uses runJobAt; the remote task first uses runJobAt
	 * when an incident retention and runJobAt are both set. Anything still unscheduled is retried
	 * at the end: the local task with the 23:59 daily default, and the remote task with runJobAt
	 * or, if that is unusable, the same default.
	 */
	public static void cronJobLocalAndRemote(HttpServletRequest request, AutoDeleteFrequencyData data,
			String storageDir, StoreMan storeMan, String hostPort) {
		try {
			boolean isIncidentRetnesionPeriodConfigured = StringUtil.isValid(data.getIncidentRetentionPeriod());
			boolean isIncidentLocalTempRetensionPeriodConfigured = StringUtil
					.isValid(data.getLocalTempRetentionPeriod());
			if (!isIncidentRetnesionPeriodConfigured && !isIncidentLocalTempRetensionPeriodConfigured) {
				s_logger.info("Skipping delete CRON job. Configured invalid isIncidentRetnesionPeriodConfigured "
						+ "and isIncidentRetnesionPeriodConfigured properties...");
				return;
			}

			boolean isRunJobAtConfigured = StringUtil.isValid(data.getRunJobAt());
			boolean isRunLocalTempJobAtConfigured = StringUtil.isValid(data.getRunLocalTempJobAt());
			s_logger.info("isIncidentRetnesionPeriodConfigured - " + isIncidentRetnesionPeriodConfigured
					+ ", isIncidentLocalTempRetensionPeriodConfigured -" + isIncidentLocalTempRetensionPeriodConfigured
					+ ",isRunJobAtConfigured - " + isRunJobAtConfigured + ", isRunLocalTempJobAtConfigured -"
					+ isRunLocalTempJobAtConfigured);
			// Reading the time once keeps every "<n>min" schedule in this call relative to the
			// same instant.
			LocalTime currentTime = LocalTime.now();
			boolean isLocalJobTrigger = false;
			boolean isRemoteJobTrigger = false;
			// Example: a local temp period with runLocalTempJobAt "30min", plus an incident period
			// with runJobAt "02:00", gives a local task every 30 minutes and a remote task daily
			// at 02:00.
			if (isIncidentLocalTempRetensionPeriodConfigured) {
				if (isRunLocalTempJobAtConfigured) {
					s_logger.info("isIncidentLocalTempRetensionPeriodConfigured && isRunLocalTempJobAtConfigured");
					isLocalJobTrigger = scheduleLocalTask(currentTime, data, storageDir, request, hostPort,
							Boolean.TRUE);
				}
				// Reached when runLocalTempJobAt is missing or its scheduling failed.
				// scheduleLocalTask with TRUE falls back to runJobAt whenever runLocalTempJobAt is
				// not valid.
				if (isRunJobAtConfigured && !isLocalJobTrigger) {
					s_logger.info(
							"isIncidentLocalTempRetensionPeriodConfigured && isRunJobAtConfigured && !isLocalJobTrigger");
					isLocalJobTrigger = scheduleLocalTask(currentTime, data, storageDir, request, hostPort,
							Boolean.TRUE);
				}
			}

			if (isIncidentRetnesionPeriodConfigured && isRunJobAtConfigured) {
				s_logger.info("isIncidentRetnesionPeriodConfigured && isRunJobAtConfigured");
				isRemoteJobTrigger = scheduleRemoteTask(request, data, currentTime, storageDir, storeMan, hostPort);
				if (!isLocalJobTrigger) {
					s_logger.info(
							"isIncidentRetnesionPeriodConfigured && isRunJobAtConfigured && !isLocalJobTrigger");
					isLocalJobTrigger = scheduleLocalTask(currentTime, data, storageDir, request, hostPort,
							Boolean.TRUE);
				}
			}
			if (!isLocalJobTrigger) {
				s_logger.info("!isLocalJobTrigger");
				// With FALSE the interval is null, which getCalendar turns into the 23:59 daily
				// default.
				scheduleLocalTask(currentTime, data, storageDir, request, hostPort, Boolean.FALSE);
			}
			if (!isRemoteJobTrigger) {
				s_logger.info("!isRemoteJobTrigger");
				// Retried with runJobAt even when the incident retention is missing. An unusable
				// runJobAt leads getCalendar to the 23:59 daily default.
				scheduleRemoteTask(request, data, currentTime, storageDir, storeMan, hostPort);
			}
		} catch (Exception e) {
			s_logger.error("Failed to schedule CRON job on server " + hostPort + ", due to "
					+ ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 * Creates a new java.util.Timer, whose thread is not a daemon, and runs
	 * AutoDeleteIncidentsTask at a fixed rate from the computed first time with the computed
	 * period. Returns FALSE if anything throws, including a null Time from getTime.
	 */
	private static boolean scheduleRemoteTask(HttpServletRequest request, AutoDeleteFrequencyData data,
			LocalTime currentTime, String storageDir, StoreMan storeMan, String hostPort) {
		try {
			s_logger.info("Scheduling delete CRON job for remote storage on server " + hostPort);
			String interval = data.getRunJobAt();
			// The trigger category only chooses the wording of the log message; the schedule
			// itself comes from getTime.
			String cronJobTriggerTime = cronJobTriggerTime(interval);
			s_logger.info(cronJobTriggerTime.equals(TWENTY_FOURS_FORMAT)?"Scheduling delete CRON job to run everyday at 23:59 in remote storage" :
				cronJobTriggerTime.equals(HOURS)?
						"Scheduling delete CRON job to run everyday at " + interval+ 
								" in remote storage": "Scheduling delete CRON job to run every at " + interval+ 
										" in remote storage"); 
			Time time = getTime(interval, currentTime);
			Timer timer = new Timer();
			// If the first time has already passed today, fixed-rate scheduling runs the task at
			// once and then keeps the period counted from that time. So "02:00" set in the
			// afternoon runs immediately and next at 02:00 the following day.
			timer.scheduleAtFixedRate(
					new AutoDeleteIncidentsTask(request.getScheme(), data, storageDir, storeMan, request, hostPort),
					time.getCalendar().getTime(), time.getInterval());
			s_logger.info("Remote storage delete CRON job is scheduled to run at " + time.getCalendar().getTime()
					+ " on server " + hostPort);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to schedule the CRON job at remote stroage on server " + hostPort + ", due to"
					+ ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Works like scheduleRemoteTask but runs AutoDeleteIncidentsLocalStorage with only the
	 * settings and hostPort. TRUE picks runLocalTempJobAt when valid and runJobAt otherwise; FALSE
	 * passes null, so getCalendar uses the 23:59 daily default.
	 */
	private static boolean scheduleLocalTask(LocalTime currentTime, AutoDeleteFrequencyData data, String storageDir,
			HttpServletRequest request, String hostPort, Boolean isRunLocalPresent) {
		try {
			s_logger.info("Scheduling delete CRON job for local storage on server " + hostPort);
			String interval = isRunLocalPresent
					? (StringUtil.isValid(data.getRunLocalTempJobAt()) ? data.getRunLocalTempJobAt()
							: data.getRunJobAt())
					: null;
			String cronJobTriggerTime = cronJobTriggerTime(interval);
			s_logger.info(cronJobTriggerTime.equals(TWENTY_FOURS_FORMAT)?"Scheduling delete CRON job to run everyday at 23:59" :
				cronJobTriggerTime.equals(HOURS)? 
						"Scheduling delete CRON job to run everyday at "+interval: "Scheduling delete CRON job to run every at "+interval); 
			Time time = getTime(interval, currentTime);
			Timer timer = new Timer();
			timer.scheduleAtFixedRate(new AutoDeleteIncidentsLocalStorage(data, hostPort), time.getCalendar().getTime(),
					time.getInterval());
			s_logger.info("Local storage delete CRON job is scheduled to run at " + time.getCalendar().getTime()
					+ " on server " + hostPort);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to schedule delete CRON job for local storage on server " + hostPort + ", due to "
					+ ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Classifies a schedule setting, and the callers here use the result only to word log
	 * messages. Null gives "24hr", text without ":" gives "min", and text with ":" gives "hrs". So
	 * "30min" gives "min", "02:00" gives "hrs", and an empty string gives "min".
	 */
	public static String cronJobTriggerTime(String data) {
		try {
			if (data == null) {
				return TWENTY_FOURS_FORMAT;
			}
			if (!data.contains(COLON)) {
				return MINUTES;
			}
			return HOURS;
		} catch (Exception e) {
			s_logger.error("Failed to convert into time at cronJobTriggerTime():" + ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}

	/**
	 * Strings that StringUtil.isValid rejects become null, which getCalendar turns into the 23:59
	 * daily default.
	 */
	public static Time getTime(String data, LocalTime currentTime) {
		try {
			String time = StringUtil.isValid(data) ? data : null;
			return getCalendar(time, currentTime);
		} catch (Exception e) {
			s_logger.error("Failed to convert the time:" + ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}

	/**
	 * Builds the first run time (today at a chosen hour and minute, seconds zeroed) and the repeat
	 * period. "HH:mm" sets the clock time with a one-day period, and "<n>min" sets now plus n
	 * minutes with an n-minute period. Anything else keeps 23:59 and one day.
	 */
	public static Time getCalendar(String interval, LocalTime currentTime) {

		// Calendar.getInstance is lenient by default, so an hour of 24 or more set below rolls
		// into the next day instead of failing.
		Calendar cal = Calendar.getInstance();
		int hr = DEFAULT_HOUR;
		int min = DEFAULT_MINUTE;
		long defaultInterval = DEFAULT_INTERVAL;

		try {
			if (StringUtil.isValid(interval) && interval.contains(COLON)) {
				String[] split = interval.split(COLON);
				// Only exactly two parts are parsed. If the hour parses but the minute does not,
				// as in "10:xx", the exception leaves hour 10 with the default minute 59.
				if (split.length != 0 && split.length == 2) {
					hr = Integer.parseInt(split[0]);
					min = Integer.parseInt(split[1]);
				}
			}
			// A null interval throws here, and the catch keeps the defaults. For "HH:mm" the split
			// leaves one non-numeric part, so the interval branch is skipped and the period stays
			// one day.
			String[] time = interval.split(MINUTES);
			if (isInteger(time[0]) && interval.contains(MINUTES)) {
				hr = Integer.parseInt(currentTime.format(DateTimeFormatter.ofPattern("HH")));
				min = Integer.parseInt(currentTime.format(DateTimeFormatter.ofPattern("mm")));
				// adding current hour and min with new interval;
				int hhMM = Integer.parseInt(time[0]);
				// Example at 10:45 with "90min": 90 splits into 1 hour and 30 minutes, giving hr
				// 11 and min 75, which the rollover turns into 12:15. The period is 90 × 60 × 1000
				// = 5,400,000 ms.
				int hours = hhMM / 60; // Calculate the number of hours
				int remainingMinutes = hhMM % 60; // Calculate the remaining minutes
				// Add the converted HHMM to the current time
				hr += hours;
				min += remainingMinutes;
				// Adjust if minutes go beyond 60
				if (min >= 60) {
					// Carries whole hours out of the minute sum, so 75 minutes becomes one extra
					// hour and 15 minutes.
					hr += min / 60;
					min %= 60;
				}
				defaultInterval = Long.parseLong(time[0]) * 60 * 1000L;
			}
		} catch (Exception e) {
			s_logger.error(
					"Failed to build calendar to trigger auto delete incident job, thus using default time. Job will be triggered at 12:00 AM everyday.");
		}
		cal.set(Calendar.HOUR_OF_DAY, hr);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, 0);
		return new Time(cal, defaultInterval);
	}

	/**
	 * Only NumberFormatException is caught, and Integer.parseInt throws it for null as well. So
	 * null, non-digit text and values outside the int range all give false.
	 */
	public static boolean isInteger(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
