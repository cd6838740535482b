/*
 * Declares what an incident store offers: adding records, reading them by month, time window or
 * file path, changing tags, searching by text, and deleting by time range, storage folder,
 * organization unit or in full.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.ycrash.entity.YCIncidentInfo;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Storage-independent access to incident records. YCIncidentsDAOFactory chooses the implementation
 * from the configured database type.
 */
public interface YCIncidentsDAO {

    void insertIncidentInfo(YCIncidentInfo incidentInfo);

    List<YCIncidentInfo> selectIncidentsByYearMonth(String year, String month);

    List<YCIncidentInfo> selectIncidentsByYMD(LocalDateTime year, LocalDateTime sixHoursAgo, String month);

    YCIncidentInfo selectIncidentByFilepath(String filepath);

    void updateTags(String ou, String tags, String filepath);

    /**
     * The auto-delete job calls this with the earliest stored day as startTime and midnight of the
     * retention cutoff day as endTime.
     */
    void delete(String ou, LocalDateTime startTime, LocalDateTime endTime);


    void deleteByStorageDir(String ou, String storageDir);

    void delete();

    //search
    List<YCIncidentInfo> searchIncidents(String ou, LocalDateTime startTime, LocalDateTime endTime, String searchTerm);

    void deleteOU(String ou);
}
