/*
 * Declares the storage operations for log errors: counting matches inside a time window, inserting
 * only when no identical record exists, and deleting either everything or one organisation's
 * records in a time range.
 */
package io.cyrizo.dao.logerror;

import com.renvalor.ycrash.entity.applog.LogError;

import java.time.LocalDateTime;

public interface LogErrorDAO {
    int selectCount(String orgName, String appName, String logFile, String matchPattern, LocalDateTime startTime, LocalDateTime endTime);

    void insertIfNotExist(LogError logError);

    void delete();

    void delete(String orgName, LocalDateTime startDateTime, LocalDateTime endDateTime);

}
