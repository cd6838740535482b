/*
 * Builds the dashboard's incident search result from one of two sources: storage directories or
 * the incidents DAO. The storage path narrows leaf directories to a date window and reads each
 * directory's metadata and notes in parallel through IncidentsDetailsReader. It then keeps entries
 * whose content contains any search word, turns them into sorted Incident objects and adds app,
 * host and month counts. The DAO path searches by OU, dates and text in one call and drops hidden
 * incidents. Both paths default the window to the end of today and midnight three months earlier,
 * and both log failures and return whatever result was built so far.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.search.NLPEngine;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.dao.YCIncidentsDAO;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.IncidentStatsType;
import com.renvalor.ycrash.entity.YCIncidentInfo;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.entity.search.SearchStats;
import com.renvalor.ycrash.entity.search.Searchable;
import com.renvalor.ycrash.storage.StoreMan;

import io.cyrizo.search.MatchCriteria;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardRecentBuilder {
	private static final Logger s_logger = LogManager.getLogger(DashboardRecentBuilder.class);
	/**
	 * Pattern used by parseDateString for the Calendar-based date strings; the LocalDateTime
	 * parsing below does not use it.
	 */
	public static final String FORMAT = "yyyy-MM-dd";

	/**
	 * Passes null for every filter, so the date window takes its defaults and search keeps every
	 * readable incident.
	 */
	public static IncidentsSearchResult process(StoreMan storeMan) {
		return process(storeMan, null, null, null, null);
	}

	/**
	 * Same unfiltered search limited to the org, returning only the incident list and discarding
	 * the statistics.
	 */
	public static List<Incident> process(StoreMan storeMan, Org org){
		IncidentsSearchResult searchResult = process(storeMan, org, null, null, null);

		return searchResult.getIncidents();
	}

	/**
	 * Steps run in a fixed order because each consumes the previous list: paths, then searchable
	 * content, then matches, then incidents. An empty date window gives a null searchable list,
	 * which search passes through and transformToIncidents turns into an empty incident list.
	 */
	public static IncidentsSearchResult process(StoreMan storeMan, Org ou, String searchString, String startDateString, String endDateString){
		IncidentsSearchResult searchResult = new IncidentsSearchResult();

		try {
			// filter the incidents based on date filter (if any)
			List<String> allStoragePaths = filterByDate1(storeMan, ou, startDateString, endDateString);

			// build a searchable content from the incident details
			List<Searchable> searchableContent = computeSearchableContent(storeMan, allStoragePaths, "");

			// search for the strings across the searchable content
			List<Searchable> searchMatches = search(searchableContent, searchString);

			// transform the searchableContent to incidents
			List<Incident> incidents = transformToIncidents(storeMan, searchMatches);
			// Sorting uses Incident's natural ordering; the DAO path below keeps the DAO's order
			// instead.
			Collections.sort(incidents);
			searchResult.setIncidents(incidents);

			// add statistics
			SearchStats stats = buildSearchStatistics(incidents);
			searchResult.setStats(stats);
		} catch (Exception e) {
			// A failure leaves the result with only what was set before it, so a caller may get
			// incidents without stats, or neither.
			s_logger.error("Failed to build search incidents result: " + ExceptionUtil.getDetails(e));
		}

		return searchResult;
	}

	/**
	 * Date strings are parsed as ISO local date-times; the DAO does the text search, so the NLP
	 * word matching in search is not used here.
	 */
	public static IncidentsSearchResult processFromDB(String ou, StoreMan storeMan, String searchString, String startDateString, String endDateString){
		IncidentsSearchResult searchResult = new IncidentsSearchResult();

		try {
			LocalDateTime endDate=computeEndDate1(endDateString);
			LocalDateTime startDate=computeStartDate1(startDateString, endDate);

			YCIncidentsDAO dao = YCIncidentsDAOFactory.getYCIncidentsDAO();

			List<YCIncidentInfo> searchIncidents = dao.searchIncidents(ou, startDate,  endDate,searchString);

			List<Incident> incidents = transformToIncidentsInfo(storeMan, searchIncidents);
			searchResult.setIncidents(incidents);
			// add statistics
			SearchStats stats = buildSearchStatistics(incidents);
			searchResult.setStats(stats);
		} catch (Exception e) {
			s_logger.error("Failed to build search incidents result: " + ExceptionUtil.getDetails(e));
		}

		return searchResult;
	}

	/**
	 * Copies the half-open range [startIndex, endIndex), using startIndex itself as the loop
	 * counter; an index past the list size makes List.get throw IndexOutOfBoundsException.
	 */
	private static List<String> getStoragePathByStartEndIndex(List<String> allStoragePaths, int startIndex, int endIndex){
		List<String> storagePaths = new ArrayList<>();

		for(;startIndex < endIndex; startIndex++){
			storagePaths.add(allStoragePaths.get(startIndex));
		}

		return storagePaths;
	}

	public static List<Searchable> computeSearchableContent(StoreMan storeMan, List<String> allStoragePaths, String dataType) {
		return IncidentsDetailsReader.read(storeMan, allStoragePaths, dataType);
	}

	public static SearchStats buildSearchStatistics(List<Incident> incidents){
		SearchStats stats = new SearchStats();

		try {
			// populate app count
			stats.setAppCountStats(buildStats(incidents, IncidentStatsType.APP));

			// populate host count
			stats.setHostCountStats(buildStats(incidents, IncidentStatsType.HOST));

			// populate month count
			stats.setMonthCountStats(buildStats(incidents, IncidentStatsType.MONTH));
		} catch (Exception e) {
			s_logger.error("Failed to build search statistics: " + ExceptionUtil.getDetails(e));
		}

		return stats;
	}

	/**
	 * Counts incidents per key from Incident.getData, with the TreeMap keeping keys sorted; e.g.
	 * keys a, b, a give {a=2, b=1}. A null key makes TreeMap throw, and the catch returns the
	 * counts gathered before that incident.
	 */
	public static Map<String, Integer> buildStats(List<Incident> incidents, IncidentStatsType statType) {
		Map<String, Integer> stats = new TreeMap<>();

		try {
			Iterator<Incident> itr = incidents.iterator();
			while (itr.hasNext()) {

				Incident incident = itr.next();
				String key = incident.getData(statType);

				Integer count = stats.get(key);
				if (count == null) {
					count = 0;
				}

				stats.put(key, ++count);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build search statistics: " + ExceptionUtil.getDetails(e));
		}

		return stats;
	}

	/**
	 * Returns the same list instance, not a copy, when there is nothing to search or the search
	 * string is not valid.
	 */
	public static List<Searchable> search(List<Searchable> searchableContents, String searchString) {
		if (searchableContents == null || searchableContents.size() == 0) {
			return searchableContents;
		}

		if (!StringUtil.isValid(searchString)) {
			return searchableContents;
		}

		List<Searchable> result = new ArrayList<>(searchableContents.size());
		// NLPEngine splits the search string into words; a searchable is kept as soon as it
		// contains any one of them.
		List<String> words = NLPEngine.process(searchString, MatchCriteria.NONE);

		for(Searchable searchable : searchableContents){
			// Skips a searchable already in the result by equals, which scans the whole result
			// list on each check.
			if(result.contains(searchable)) {
				continue;
			}

			for(String word : words) {
				// Null entries, such as those produced by failed detail-reader jobs, never match
				// and are dropped.
				if(searchable != null) {
					if (searchable.contains(word)) {
						result.add(searchable);
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Collects leaf directories for every month in the window, trimming only the first and last
	 * month by date; months with no parent directory are skipped.
	 */
	private static List<String> filterByDate(StoreMan storeMan, Org org, String startDateString, String endDateString) {
		Calendar endDate=computeEndDate(endDateString);
		Calendar startDate=computeStartDate(startDateString, endDate);

		YearMonth startYearMonth=YearMonth.buildYearMonth(startDate);
		YearMonth endYearMonth=YearMonth.buildYearMonth(endDate);

		List<YearMonth> searchMonths=YearMonth.getYearMonths(startDate, endDate);

		String ou = storeMan.defaultOU(org);
		List<String> allMonthsPaths = new ArrayList<>();

		for(YearMonth yearMonth : searchMonths){
			String parentDir = storeMan.getParentDir(ou, yearMonth, false);

			if(parentDir == null){
				continue;
			}

			List<String> dirPaths = new ArrayList<>();
			// A window inside a single month needs both bounds; a three-month window instead uses
			// AfterDate for its first month, plain listing for the middle one and BeforeDate for
			// its last.
			if(startYearMonth.equals(yearMonth) && endYearMonth.equals(yearMonth)){
				storeMan.getLeafDirectoriesSameMonth(parentDir, dirPaths, startDate, endDate);
			}
			else if(startYearMonth.equals(yearMonth)){
				storeMan.getLeafDirectoriesAfterDate(parentDir, dirPaths, startDate);
			}
			else if(endYearMonth.equals(yearMonth)){
				storeMan.getLeafDirectoriesBeforeDate(parentDir, dirPaths, endDate);
			}
			else{
				storeMan.getLeafDirectories(parentDir, dirPaths);
			}

			allMonthsPaths.addAll(dirPaths);
		}

		return allMonthsPaths;
	}
	
	/**
	 * Same month walk as filterByDate, but with LocalDateTime bounds from computeEndDate1 and
	 * computeStartDate1.
	 */
	private static List<String> filterByDate1(StoreMan storeMan, Org org, String startDateString, String endDateString) {
		LocalDateTime endDate=computeEndDate1(endDateString);
		LocalDateTime startDate=computeStartDate1(startDateString, endDate);

		YearMonth startYearMonth=YearMonth.buildYearMonth(startDate);
		YearMonth endYearMonth=YearMonth.buildYearMonth(endDate);

		List<YearMonth> searchMonths=YearMonth.getYearMonths(startDate, endDate);

		String ou = storeMan.defaultOU(org);
		s_logger.info("OU in filterByDate: "+ ou );
		List<String> allMonthsPaths = new ArrayList<>();

		for(YearMonth yearMonth : searchMonths){
			String parentDir = storeMan.getParentDir(ou, yearMonth, false);

			if(parentDir == null){
				continue;
			}

			List<String> dirPaths = new ArrayList<>();
			if(startYearMonth.equals(yearMonth) && endYearMonth.equals(yearMonth)){
				storeMan.getLeafDirectoriesSameMonth(parentDir, dirPaths, startDate, endDate);
			}
			else if(startYearMonth.equals(yearMonth)){
				storeMan.getLeafDirectoriesAfterDate(parentDir, dirPaths, startDate);
			}
			else if(endYearMonth.equals(yearMonth)){
				storeMan.getLeafDirectoriesBeforeDate(parentDir, dirPaths, endDate);
			}
			else{
				storeMan.getLeafDirectories(parentDir, dirPaths);
			}

			allMonthsPaths.addAll(dirPaths);
		}

		return allMonthsPaths;
	}

	private static Calendar computeEndDate(String endDateString) {
		Calendar endDate=parseDateString(endDateString);

		if (endDate == null) {
			endDate=Calendar.getInstance();
		}

		return endDate;
	}

	private static Calendar computeStartDate(String startDateString, Calendar endDate) {
		Calendar startDate=parseDateString(startDateString);

		if (startDate == null) {
			// default to one month before the end date
			startDate=(Calendar) endDate.clone();
			startDate.add(Calendar.MONTH, -1);
			startDate.getTime();
		}

		return startDate;
	}

	/**
	 * Returns local midnight of a yyyy-MM-dd string, or null for null or unparseable input;
	 * creating a new formatter per call means no SimpleDateFormat instance is shared between
	 * threads.
	 */
	public static Calendar parseDateString(String dateString) {
		try {
			SimpleDateFormat formatter=new SimpleDateFormat(FORMAT);
			Calendar cal=Calendar.getInstance();
			cal.setTime(formatter.parse(dateString));

			return cal;
		}
		catch(Exception e) {
			return null;
		}
	}
	
	private static LocalDateTime computeEndDate1(String endDateString) {
		LocalDateTime endDate=parseDateString1(endDateString);
		
		if (endDate == null) {
			// Defaults to the last second of today, so incidents from the whole current day fall
			// inside the window.
			endDate = LocalDateTime.parse(LocalDate.now()+"T"+ "23:59:59");
		}

		return endDate;
	}
	
	private static LocalDateTime computeStartDate1(String startDateString, LocalDateTime endDate) {
		LocalDateTime startDate=parseDateString1(startDateString);
		if (startDate == null) {
			// The default start is three months before the end, cut to midnight by rebuilding the
			// string with zero-padded month and day, e.g. month 7 becomes 07. minusMonths clamps
			// the day, so an end on the 31st lands on the last day of a shorter month.
			startDate=endDate.minusMonths(3);
			String month = startDate.getMonthValue()>9?String.valueOf(startDate.getMonthValue()):"0"+String.valueOf(startDate.getMonthValue());
			String day = startDate.getDayOfMonth()>9?String.valueOf(startDate.getDayOfMonth()):"0"+String.valueOf(startDate.getDayOfMonth());
			startDate = LocalDateTime.parse(startDate.getYear()+"-"+month+"-"+day+"T"+"00:00:00");
		}

		return startDate;
	}
	
	/**
	 * Expects an ISO local date-time with a time part; a date-only string, null or any other text
	 * yields null, which the callers replace with their defaults.
	 */
	public static LocalDateTime parseDateString1(String dateString) {
		try {
			return LocalDateTime.parse(dateString);
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * Builds each incident from its storage path, then attaches the metadata and notes already
	 * read for the search; an incident whose getwww() is null is left out.
	 */
	private static List<Incident> transformToIncidents(StoreMan storeMan, List<Searchable> searchResults)  {
		List<Incident> incidents = new ArrayList<>();

		if(searchResults == null || searchResults.isEmpty()){
			return incidents;
		}

		for(Searchable searchResult : searchResults){
			Incident incident = storeMan.transformToIncident(searchResult.getStoragePath());
			if(incident.getwww()==null) {
				continue;
			}

			incident.setMetaData(searchResult.getMetaData());
			incident.setNotes(searchResult.getNotes());
			incidents.add(incident);
		}

		return incidents;
	}
	
	/**
	 * Incidents flagged hidden are dropped; the rest are converted by
	 * DashboardCalendarBuilder.transformToIncident.
	 */
	private static List<Incident> transformToIncidentsInfo(StoreMan storeMan, List<YCIncidentInfo> searchResults)  {
		List<Incident> incidents = new ArrayList<>();
	
		if(searchResults == null || searchResults.isEmpty()){
			return incidents;
		}
	
		for(YCIncidentInfo searchResult : searchResults){
			if(searchResult.isHideIncident()) {
				continue;
			}
			incidents.add(DashboardCalendarBuilder.transformToIncident(searchResult, storeMan));
		}
	
		return incidents;
	}
}
