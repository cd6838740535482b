package io.cyrizo.dao.logerrorcount;

import java.util.Date;

/**
 * LogErrorCountDAO persists error log lines in storage
 * 
 *
 */
public interface LogErrorCountDAO {

	/**
	 * This method inserts incoming error log line in storage,
	 * if this log line doesn't exists
	 * 
	 * @param org - holds the org name
	 * @param logFile - holds the log file
	 * @param matchPattern - error log line to insert
	 * @param occurredAt - error log's occurrence time
	 * @return true - if insert is done based on log line doesn't exists else false
	 */
	public boolean insertIfNotExist(String org, String logFile, String matchPattern, Date occurredAt);
		
	/**
	 * This method returns count of incoming log line against with this org and log file.
	 * 
	 * @param org - holds the org name
	 * @param logFile - holds the log file
	 * @param matchPattern -  error log line to count
	 * @param startTime - holds the start time
	 * @param endTime - holds the end time
	 * @return count (number of logs count)
	 */
	public int selectCount(String org, String logFile, String matchPattern, Date startTime, Date endTime);
	
	
}
