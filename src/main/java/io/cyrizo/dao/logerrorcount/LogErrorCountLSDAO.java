package io.cyrizo.dao.logerrorcount;

import java.util.Date;

/**
 * This class is used for CyriZo based deployments.
 * 
 *
 */
public class LogErrorCountLSDAO implements LogErrorCountDAO {
	
	/**
	 * Stores nothing: an insert is never reported, and every count is zero.
	 */
	@Override
	public boolean insertIfNotExist(String org, String logFile, String matchPattern, Date occurredAt) {
		//No-Op
		return false;
	}
	
	@Override
	public int selectCount(String org, String logFile, String matchPattern, Date startTime, Date endTime) {
		//No-Op
		return 0;
	}
}
