package io.cyrizo.analyzer;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Counts table-view log lines per time interval between the first and last record.
 */
public class StatementsByTimeAnalyzer 
{
	private static final Logger s_logger = LogManager.getLogger(StatementsByTimeAnalyzer.class);
	public static final int STATEMENT_COUNT_INTERVAL = 10;
	
	/***
	 * This method divides the table-view logs into the given number of intervals
	 * based on start time and end time and keeps one map-entry per interval. Then
	 * it reads each log-line, determines the interval it belongs to and increments
	 * its count. The result is also stored in the table-view analytics.
	 * 
	 * @param cyriZo analyzed log
	 * @param intervals number of intervals
	 * @return statement count per interval start time
	 */
	public static Map<LocalDateTime, Integer> computeStatementCountByTime(CyriZo cyriZo, int intervals) 
	{
		Map<LocalDateTime, Integer> report = new TreeMap<>();

		try 
		{
			List<MultiElementLogLine> logLines = cyriZo.getTableViewRecords();
			if (logLines == null) {
				return report;
			}

			if (logLines.isEmpty() || intervals <= 0) {
				return report;
			}

			// The bounds come from the first and last record, so the records are expected in time
			// order.
			LocalDateTime startTime = logLines.get(0).getTimeStamp();
			LocalDateTime endTime = logLines.get(logLines.size() - 1).getTimeStamp();

			Duration totalDuration = Duration.between(startTime, endTime);

			if (totalDuration.isZero()) {
				// All lines share one timestamp, so everything goes into a single bucket.
				report.put(startTime, logLines.size());
				return report;
			}

			// At least one second per interval to avoid dividing by zero for short logs
			long intervalDurationInSeconds = Math.max(1, totalDuration.getSeconds() / intervals);

			for (int i = 0; i < intervals; i++) {
				LocalDateTime intervalStart = startTime.plusSeconds(i * intervalDurationInSeconds);
				report.put(intervalStart, 0);
			}

			for (MultiElementLogLine logLine : logLines) {
				try 
				{
					long secondsFromStart = Duration.between(startTime, logLine.getTimeStamp()).getSeconds();
					int intervalIndex = (int) (secondsFromStart / intervalDurationInSeconds);

					// Integer division leaves a remainder, so lines past the last full interval go
					// into the last one. Example: 95 s over 10 intervals gives 9 s each, and a
					// line at 95 s maps to index 10, which is clamped to 9.
					intervalIndex = Math.min(intervalIndex, intervals - 1);

					LocalDateTime intervalStart = startTime.plusSeconds(intervalIndex * intervalDurationInSeconds);
					report.put(intervalStart, report.getOrDefault(intervalStart, 0) + 1);
				}
				catch (Exception e)
				{
					s_logger.error("Failed in buildStatementsByTimestamp(): " + ExceptionUtil.getBriefDetails(e));
				}
			}
		}
		catch (Exception e) 
		{
			s_logger.error("Failed in computeStatementCountByTime: " + ExceptionUtil.getDetails(e));
		}
		finally
		{
			// Runs even after a failure, so a partial or empty report is still stored.
			cyriZo.getTableViewLogAnalytics().setStatementsByTimestamp(report);
		}

		return report;
	}
}
