/*
 * Builds per-day maps of dashboard incidents from two sources and answers a few dashboard display
 * questions. The storage path lists an org unit's leaf incident directories through StoreMan,
 * filters them with DashboardRecentBuilder's search, and groups the matches by a year-month-day
 * key, sorting each day's list. The database path reads YCIncidentInfo rows through
 * YCIncidentsDAO, shifts their times from UTC to the user's zone and groups the visible,
 * search-matching rows by date. Attendance registry files in a month's directory are read line by
 * line, kept only when they contain "&m3=true", and grouped into hosts per date. All methods are
 * static, and the only shared state is the logger.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.search.NLPEngine;
import com.renvalor.framework.headline.HeadlineManager;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.entity.AppSettings;
import com.renvalor.ycrash.comparator.IncidentsTimestampComparator;
import com.renvalor.ycrash.dao.YCIncidentsDAO;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YCIncidentInfo;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.YearMonthDay;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.search.Searchable;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.YCUtil;

import io.cyrizo.search.MatchCriteria;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardCalendarBuilder {

    private static final Logger s_logger 					= LogManager.getLogger(DashboardCalendarBuilder.class);
    public static final String  YEAR_MONTH 					= "ym";
    /**
     * Files are matched with contains, so any file whose name includes this text counts as a
     * registry file, for example one with a prefix.
     */
    public static final String  REGISTRY_FILE_NAME 			= "attendance-registry.txt";
    public static final String REST_API_DISABLED 			= "isRESTAPI";
    /**
     * Name of the JVM system property that isRestAPIDisabled reads.
     */
    public static final String DISABLE_REST_API 			= "disableRestApi";
    /**
     * Lists the leaf directories under one day's parent directory and builds incidents from them
     * with no data type. The reversal only changes the order in which directories are searched,
     * because buildCrashReportURLs sorts each day's list afterwards.
     */
    public static Map<String, List<Incident>> processYMD(StoreMan storeMan, String ou, YearMonthDay ymd, String searchString) {
		
		String parentDir = storeMan.getParentDir(ou, ymd);
		s_logger.info("Parent Directory: " + parentDir);
		// A null parent means the day has no storage directory, so an empty map is returned.
		if ( parentDir == null) {
			return new HashMap<String, List<Incident>>(1);
		}
		
		List<String> allDirectories = new ArrayList<String>();
        storeMan.getLeafDirectories(parentDir, allDirectories);
        
        s_logger.info("Leaf directories size: " + allDirectories.size());
        Collections.reverse(allDirectories);
        
        return buildCrashReportURLs(storeMan, allDirectories, searchString, "");
	}
    
    /**
     * Runs the same directory walk as processYMD but stops before building incidents, so a caller
     * can pass the list to getIncidents later.
     */
    public static List<String> getIncidentDirs(StoreMan storeMan, String ou, YearMonthDay ymd) {
		
		String parentDir = storeMan.getParentDir(ou, ymd);
		s_logger.info("Parent Directory: " + parentDir);
		if ( parentDir == null) {
			return new ArrayList<String>(1);
		}
		
		List<String> allDirectories = new ArrayList<String>();
        storeMan.getLeafDirectories(parentDir, allDirectories);
        
        s_logger.info("Leaf directories size: " + allDirectories.size());
        Collections.reverse(allDirectories);
        
        return allDirectories;
	}
    
    public static Map<String, List<Incident>> getIncidents(StoreMan storeMan,List<String> allDirectories, String searchString) {
        return buildCrashReportURLs(storeMan, allDirectories, searchString, "");
    }

    /**
     * Month view: the org unit and year-month fall back to the org's default and the current
     * month, leaf directories come from IncidentDirectoriesReader instead of StoreMan, and the
     * walk time is logged.
     */
    public static Map<String, List<Incident>> process(Org org, String ou, YearMonth ym, String searchString, String dataType) {
		
		StoreMan storeMan = new StoreMan(org);
		
		// A missing or invalid org unit is replaced by the org's default, so later path lookups
		// never use it.
		if (!StringUtil.isValid(ou)) ou = storeMan.defaultOU(org);
		if ( ym == null) {
			ym = YearMonth.buildCurrentYearMonth();
		}
		
		String parentDir = storeMan.getParentDir(ou, ym, false);
		s_logger.info("Parent Directory: " + parentDir);
		if ( parentDir == null) {
			return new HashMap<String, List<Incident>>(1);
		} 
		long startTime = System.currentTimeMillis(); 
		List<String> allDirectories = IncidentDirectoriesReader.getLeafDirectories(storeMan, ym, ou);
        long endTime = System.currentTimeMillis();
        long elapsedTime = endTime - startTime;
        s_logger.info("Time taken to get all leaf directories: " + elapsedTime + " milliseconds");

        s_logger.info("Leaf directories size: " + allDirectories.size());
        return buildCrashReportURLs(storeMan, allDirectories, searchString,dataType);
	}
    
    
    /**
     * Day-range view: walks the day subdirectories from startDay to endDay inclusive. Each path is
     * parentDir plus the separator plus the plain day number, so day 5 becomes ".../5" with no
     * zero padding. If startDay is greater than endDay, no directory is visited and an empty list
     * is searched.
     */
    public static Map<String, List<Incident>> process(Org org, String ou, YearMonth ym, int startDay, int endDay , String searchString, String dataType) {
		
		StoreMan storeMan = new StoreMan(org);
		
		if (!StringUtil.isValid(ou)) ou = storeMan.defaultOU(org);
		if (ym == null) {
			ym = YearMonth.buildCurrentYearMonth();
		}
		
		String parentDir = storeMan.getParentDir(ou, ym, false);
		s_logger.info("Parent Directory: " + parentDir);
		if ( parentDir == null) {
			return new HashMap<String, List<Incident>>(1);
		} 
		List<String> allDirectories = new ArrayList<String>();
		for(int i = startDay; i <= endDay;i++) {
	        storeMan.getLeafDirectories(parentDir + storeMan.separator() + i, allDirectories);
		}
        s_logger.info("Leaf directories size: " + allDirectories.size());
        
        return buildCrashReportURLs(storeMan, allDirectories, searchString, dataType);
	}
    
    /**
     * Builds the whole month's registry and returns the host list for one date key. The key is the
     * text before "T" in a registry value, and null is returned when that date has no entries.
     */
    public static List<String> processAttendenceRegistry(Org org, String ou, YearMonth ym, String ymd) {
    	Map<String, List<String>> allEntries = buildAttendenceRegistryFiles(org, ou, ym);
    	return allEntries.get(ymd);
    } 
    
    /**
     * List form of the registry grouping: a host that appears on several lines of the same date is
     * kept each time.
     */
    public static Map<String, List<String>> buildAttendenceRegistryFiles(Org org, String ou, YearMonth ym) {
    	String parentDir = getParentDir(org, ou, ym);
		if ( parentDir == null) {
			return new HashMap<String, List<String>>(1);
		} 
		
		List<String> fileContents = readAttendenceRegistryFiles(parentDir);
		
		Map<String, List<String>> attendanceRegistry = new HashMap<String, List<String>>();
		if((fileContents != null) && (!fileContents.isEmpty())) {
			try {
				for (String contents : fileContents) {
					// Splitting on every "=" means content[1] stops at the next "=". For
					// "hostA=DAYT10:00&m3=true" the parts are "hostA", "DAYT10:00&m3" and "true",
					// so the key is "DAY" and "hostA" is added. A line without "=" throws, the
					// catch sits outside the loop, and the lines after it are skipped, leaving a
					// partial map.
					String[] content = contents.split("=");
					String[] timeStamp = content[1].split("T");
					List<String> hosts = attendanceRegistry.get(timeStamp[0]);
					if (hosts == null) {
						hosts = new ArrayList<String>();
						attendanceRegistry.put(timeStamp[0], hosts);
					}
					hosts.add(content[0]);
				}
			} catch (Exception e) {
				s_logger.error("Failed to buildAttendenceRegistryFiles: " + ExceptionUtil.getDetails(e));
			}
			return attendanceRegistry;
		}
		
		return attendanceRegistry; 
    }
    
    
    /**
     * Resolves a month's storage directory, applying the same defaults for org unit and year-month
     * as process.
     */
    public static String getParentDir(Org org, String ou, YearMonth ym) {
    	StoreMan storeMan = new StoreMan(org);
		
		if (!StringUtil.isValid(ou)) ou = storeMan.defaultOU(org);
		if ( ym == null) {
			ym = YearMonth.buildCurrentYearMonth();
		}
		
		return storeMan.getParentDir(ou, ym, false);
    }
    
    
/**
 * Set form of the registry for a month: the parent directory is resolved and logged, and a null
 * parent gives an empty map.
 */
public static Map<String, Set<String>> buildAttendenceRegistry(Org org, String ou, YearMonth ym) {
	String parentDir = getParentDir(org, ou, ym);
		
	s_logger.info("Parent Directory: " + parentDir);
	if ( parentDir == null) {
		return new HashMap<String, Set<String>>(1);
	} 
	return buildAttendenceRegistryFiles(readAttendenceRegistryFiles(parentDir));
}
   
    
    /**
     * Parses lines the same way as the list form, but a HashSet keeps each host once per date. A
     * malformed line ends parsing, and the map built so far is returned.
     */
    public static Map<String, Set<String>> buildAttendenceRegistryFiles(List<String> fileContents) {
    	 
 		Map<String, Set<String>> attendanceRegistry = new HashMap<String, Set<String>>();
 		if((fileContents != null) && (!fileContents.isEmpty())) {
 			try {
 				for (String contents : fileContents) {
 					String[] content = contents.split("=");
 					String[] timeStamp = content[1].split("T");
 					Set<String> hosts = attendanceRegistry.get(timeStamp[0]);
 					if (hosts == null) {
 						hosts = new HashSet<String>();
 						attendanceRegistry.put(timeStamp[0], hosts);
 					}
 					hosts.add(content[0]);
 				}
 			} catch (Exception e) {
 				s_logger.error("Failed to buildAttendenceRegistryFiles: " + ExceptionUtil.getDetails(e));
 			}
 			return attendanceRegistry;
 		}
 		
 		return attendanceRegistry; 
     }
    
    /**
     * Concatenates the lines of every registry file directly in dir, without recursing into
     * subdirectories. It then drops lines lacking "&m3=true". If listing the directory fails, the
     * exception is logged and the lines gathered so far are returned.
     */
    public static List<String> readAttendenceRegistryFiles(String dir) {
    	
    	List<String> allFilesContents = new ArrayList<String>();
    	
    	if (!StringUtil.isValid(dir)) return allFilesContents;
    	try
    	{
    		File directoryPath = new File(dir);
   		 	File filesList[] = directoryPath.listFiles();
   		 	for(File file : filesList) {
   		 		if (!file.isDirectory() && file.getName().contains(REGISTRY_FILE_NAME)) {
   		 			allFilesContents.addAll(FileUtil.readFileContents(file.getAbsolutePath()));
   		 		}
   		 	}
   		 	
   		 // Removing through the iterator avoids the ConcurrentModificationException that a remove
   		 // inside a for-each loop would raise.
   		 Iterator<String> registries = allFilesContents.iterator();
         while(registries.hasNext()) {
           	String registry = registries.next();
           	if(!registry.contains("&m3=true")) {
           		registries.remove();
           	}
        }
    		
    	}
    	catch (Exception e) {
    		s_logger.error("Failed to readAttendenceRegistryFiles: " + ExceptionUtil.getDetails(e));
    	}
    	return allFilesContents;
    }
    
    /**
     * Month query against the database: the rows are shifted to the user's zone and grouped by
     * date. Any exception is logged, and the map filled so far, possibly empty, is returned. The
     * HashMap keeps no day order.
     */
    public static Map<String, List<Incident>> getIncidentsInfoFromDB(StoreMan storeMan, String ou, String yearMonth, String searchString ,String timezoneId,String timezone) {
        Map<String, List<Incident>> result = new HashMap<String, List<Incident>>();
    	try {
         	
            YCIncidentsDAO dao = YCIncidentsDAOFactory.getYCIncidentsDAO();
            List<YCIncidentInfo> incidentsInfo =  dao.selectIncidentsByYearMonth(yearMonth,ou);
            
            // Convert the Incident Time/ Log Time to Native User Time
            incidentsInfo = convertIncidentsToNativeTime(incidentsInfo,timezoneId,timezone);
        	transformToIncident(storeMan, searchString, result, incidentsInfo);
		} catch (Exception e) {
			 s_logger.error("Failed to get incidents from DB: " + ExceptionUtil.getDetails(e));
		}
    	
    	
    	return result;
    }
     
    
    /**
	 * 1.Convert to Native Time from UTC
	 * 2.Set the Timestamp in the format YYYY-MM-DDTHH-MM-SS
	 * @param incidentsInfo
	 * @param timezoneId
	 * @param timezone
	 * @return
	 */
	public static List<YCIncidentInfo> convertIncidentsToNativeTime(List<YCIncidentInfo> incidentsInfo, String timezoneId, String timezone) {
		// Changes each passed object in place and collects it into a new list. The stored time is
		// formatted as "yyyy-MM-dd HH:mm:ss" and converted by TimeNormalizer. The space then
		// becomes "T" for createdAt, and colons become dashes for timestamp: a converted time
		// ending " 10:15:30" gives a timestamp ending "T10-15-30". An exception stops the loop, so
		// only the rows converted before it are returned.
		List<YCIncidentInfo> convertedIncidents = new ArrayList<YCIncidentInfo>();
		try {
		for (YCIncidentInfo incidentInfo : incidentsInfo) {
			String convertToLocalTime = TimeNormalizer.convertToLocalTime(incidentInfo.getCreatedAt().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),timezoneId);
			incidentInfo.setCreatedAt(LocalDateTime.parse(convertToLocalTime.replace(" ", "T")));
			incidentInfo.setTimestamp(convertToLocalTime.replace(":", "-").replace(" ", "T"));
			incidentInfo.setTimezone(timezone);
			convertedIncidents.add(incidentInfo);
		}
		} catch (Exception e) {
			 s_logger.error("Failed to convert incidents from UTC to Native time: " + ExceptionUtil.getDetails(e));
		}
		return convertedIncidents;
		
	}
    
    /**
     * Single-day database query that returns a LinkedHashMap, so days keep the order in which
     * transformToIncident first meets them. The local day bounds 00-00-00 and 23-59-59 go through
     * TimeNormalizer with the Base64-encoded zone id. They are then turned back into ISO form for
     * LocalDateTime.parse before the DAO query.
     */
    public static Map<String, List<Incident>> getIncidentsByYMD(StoreMan storeMan, String ou, YearMonthDay ymd, String searchString, String timezoneId, String timezone) {
        Map<String, List<Incident>> result = new LinkedHashMap<String, List<Incident>>();
        try {
            YCIncidentsDAO dao = YCIncidentsDAOFactory.getYCIncidentsDAO();
            String date = ymd.getYear() + "-" + ymd.getMonthAsString() + "-"+ YCUtil.getObsoluteValue(ymd.day());
            String startDate = getObsoluteDateFormat(TimeNormalizer.normalizeTimestamp(date + "T00-00-00",CodecUtil.base64Encode(timezoneId)));
            String endDate = getObsoluteDateFormat(TimeNormalizer.normalizeTimestamp(date + "T23-59-59",CodecUtil.base64Encode(timezoneId)));
            List<YCIncidentInfo> incidentsInfo =  dao.selectIncidentsByYMD(LocalDateTime.parse(startDate), LocalDateTime.parse(endDate),ou); 
            // Convert the Incident Time/ Log Time to Native User Time
            incidentsInfo = convertIncidentsToNativeTime(incidentsInfo,timezoneId,timezone);
            transformToIncident(storeMan, searchString, result, incidentsInfo);
        }catch (Exception e) {
            s_logger.error("Failed to get timeline incidents from DB: " + ExceptionUtil.getDetails(e));
        }

        return result;
     }

	/**
	 * Restores colons in the time part only. "DATET23-59-59" becomes "DATET23:59:59", and the
	 * date's own dashes are kept. Input without "T" throws ArrayIndexOutOfBoundsException, which
	 * the caller's catch absorbs.
	 */
	private static String getObsoluteDateFormat(String dateTime) {
		String[] dateTimes = dateTime.split("T");
		String timestamp = dateTimes[0] + "T" + dateTimes[1].replace("-", ":");
		return timestamp;
	}

	/**
	 * Hidden incidents are always skipped. When NLPEngine returns null words, every remaining
	 * incident is kept. Otherwise an incident must contain at least one word. Results are keyed by
	 * the incident's getDate value.
	 */
	private static void transformToIncident(StoreMan storeMan, String searchString, Map<String, List<Incident>> result,List<YCIncidentInfo> incidentsInfo) {
		List<String> words  = NLPEngine.process(searchString,MatchCriteria.NONE);
		for (YCIncidentInfo incidentInfo: incidentsInfo) {
	    	if (incidentInfo.isHideIncident()) continue;
			if (words == null) {
				String key = incidentInfo.getDate();
				if (result.get(key) == null) {
					result.put(key, new ArrayList<Incident>());
				}
				result.get(key).add(transformToIncident(incidentInfo,storeMan));
			} else {
				// An incident matching several words is added once, on its first matching word.
				for(String word : words) {
					if(incidentInfo.contains(word) ) {
						String key = incidentInfo.getDate();
						if (result.get(key) == null) {
							result.put(key, new ArrayList<Incident>());
						}
						result.get(key).add(transformToIncident(incidentInfo,storeMan));
						break;
					}
				}
			}
		}
	}
    
    /**
     * Builds an Incident from a database row. The where-when-who value comes from the row's file
     * path and also yields the crash report URL. Metadata and notes are copied from the row's
     * fields, and the problematic flag becomes a gcError of 1, or 0 otherwise.
     */
    public static Incident transformToIncident(YCIncidentInfo incidentInfo,StoreMan storeMan) {
    Incident incident = new Incident();    
    WhereWhenWho www = storeMan.generateWWW(incidentInfo.getFilepath(),false);
    incident.setwww(www);
    incident.setStoragePath(incidentInfo.getFilepath());
    incident.setIncidentURL(StoreMan.computeCrashReportURL(www));
    
    MetaData metaData = new MetaData();
    metaData.setAppName(incidentInfo.getAppname());
    metaData.setHostName(incidentInfo.getHostname());
    metaData.setTimeStamp(incidentInfo.getTimestamp());
    metaData.setTimeZone(incidentInfo.getTimezone());
    
    Notes notes = new Notes();
    notes.setTags(incidentInfo.getTags());
    notes.setHideIncident(incidentInfo.isHideIncident());
    notes.setGcError(incidentInfo.isProblematicIncident() ? 1 : 0);

    incident.setMetaData(metaData);
    incident.setNotes(notes);
    return incident;
}
    
    
    
    
    
    
    
    
    
    
    
    /**
     * Storage pipeline: searchable content is computed for the directories and data type, then
     * filtered by the search string. Each match is turned into an Incident keyed by its
     * where-when-who year, month and day. A failure on one match is logged and that match skipped,
     * while a failure in computing or searching content returns an empty map.
     */
    public static Map<String, List<Incident>> buildCrashReportURLs(StoreMan storeMan, List<String> dirPaths, String searchString, String dataType) {
        Map<String, List<Incident>> result = new HashMap<String, List<Incident>>();
        try {
            long startTime = System.currentTimeMillis(); 
            List<Searchable> searchableContent = DashboardRecentBuilder.computeSearchableContent(storeMan, dirPaths,dataType);
            long endTime = System.currentTimeMillis();
            long elapsedTime = endTime - startTime;
            s_logger.info("Time taken to computeSearchableContent: " + elapsedTime + " milliseconds");
            
            List<Searchable> searchMatches = DashboardRecentBuilder.search(searchableContent, searchString);
            
            for(Searchable searchable : searchMatches) {
                try {
                    Incident incident = storeMan.transformToIncident(searchable.getStoragePath());
                    // Matches whose storage path yields no where-when-who cannot be placed on a
                    // day and are left out.
                    if (incident.getwww() == null) continue;
               
                    // The key is built from the raw yy, mm and dd fields, so its padding is
                    // whatever StoreMan put there.
                    String yyyymmdd = incident.getwww().yy + "-" + incident.getwww().mm + "-" + incident.getwww().dd;
                    List<Incident> incidents = result.get(yyyymmdd);
                    if (incidents == null) {
                        incidents = new ArrayList<Incident>();
                        result.put(yyyymmdd, incidents);
                    }
                    // The searchable's metadata and notes replace whatever transformToIncident set
                    // on the incident.
                    incident.setMetaData(searchable.getMetaData());
                    incident.setNotes(searchable.getNotes());
                    incidents.add(incident);
                } catch (Exception e) {
                    s_logger.error("Failed to build CrashReport URL: " + searchable.getStoragePath() + ", exception: " + ExceptionUtil.getDetails(e));
                }
            }
            
            // Each day's list is sorted with IncidentsTimestampComparator, so callers receive
            // per-day lists in that order whatever order the directories were searched in.
            if (result.size() > 0) {
                for (String key : result.keySet()) {
                    List<Incident> incidents = result.get(key);
                    Collections.sort(incidents, new IncidentsTimestampComparator()); 
                }
            }
            
        } catch (Exception e) {
            s_logger.error("Failed to build crash report URLs: " + ExceptionUtil.getDetails(e));
        }
        
       
        
        return result;
    }
    /**
     * Headline is enabled when the headline manager allows it on an enterprise hosted offering,
     * or when the headline setting is on with a value and the user hasn't dismissed it.
     * @param request
     * @return
     */
    public static Boolean isHeadLineEnabled(HttpServletRequest request) {
		try {
			 if(HeadlineManager.displayHeadline(request) && AppOffering.isEnterpriseHosted()) {
				  return Boolean.TRUE;
			  }
			  // The headline setting is looked up twice, once for its status and once to check
			  // that its value is valid.
			  if((AppSettings.HEAD_LINE.get(request)).getStatus() && StringUtil.isValid((AppSettings.HEAD_LINE.get(request)).getValue())) {
				  // getSession() creates a session if the request has none. The cancel flag is
				  // read from it and counts only when it is present and true.
				  HttpSession session = request.getSession();
				  Boolean userCanceledHeadline = (Boolean) session.getAttribute("userCanceledHeadline");
				  if (userCanceledHeadline != null && userCanceledHeadline) {
					  return Boolean.FALSE;
				  }
				  return Boolean.TRUE;
			   }
		} catch (Exception e) {
			s_logger.error("Failed in isHeadLineEnabled: " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}
     /**
      * REST API is disabled when the disableRestApi system property is "true".
      * @return
      */
     public static Boolean isRestAPIDisabled() {
		try {
			String restapiProprety = System.getProperty(DISABLE_REST_API);
			if (StringUtil.isValid(restapiProprety) && "true".equalsIgnoreCase(restapiProprety)) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to retreive "+DISABLE_REST_API+" system property - " +  ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}
     
     
}
