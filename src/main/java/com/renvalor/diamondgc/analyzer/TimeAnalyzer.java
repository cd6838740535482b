package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.CPUTimeStats;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ----------------------------------------------------------------------
 * JVM Log Lines Example System, user and Real Time (HotSpot and J9 VM)
 * ----------------------------------------------------------------------
 * 
 * HotSpot [Times: user=0.21 sys=0.00, real=0.21 secs]
 * 
 * HotSpot [Times: user=0.04 sys=0.10, real=0.05 secs]
 * 
 * J9 (IBM/OpenJ9) <cpu user="0.094000" system="0.000000" gc="0.094000"/>
 * 
 * J9 (IBM/OpenJ9) <cpu user="0.001000" system="0.000000" gc="0.008000"/>
 *
 */
public class TimeAnalyzer extends BaseDiamondGCAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(TimeAnalyzer.class);
	/**
	 * Created only in the constructor, so every doAnalyze call on the same instance keeps
	 * appending to these lists.
	 */
	private List<GCEvent> realTimeHigherThanUserAndSystem; 
	private List<GCEvent> sysTimeHigherThanUser ; 
	private CPUTimeStats cpuTimeStats;
	
	public TimeAnalyzer() {
		super();
		realTimeHigherThanUserAndSystem = new ArrayList<>();
		sysTimeHigherThanUser = new ArrayList<>();
	}

	@Override
	public Object doAnalyze(GCLog gcLog, HttpServletRequest request) {
		if (gcLog == null || gcLog.getGcEvents() == null) 
			return Boolean.FALSE;
		double totalSysTime = 0;
        double totalUsrTime = 0;
		// Each metric comes from the event detail when it has a value there. Otherwise, and only
		// for that metric, it comes from the event's GCTime.
		for(GCEvent gcEvent : gcLog.getGcEvents()) {
			try {
				// Track which values were already taken from the event detail; the rest fall back to the event's GCTime.
				boolean isRealTimeHigherComputed = Boolean.FALSE;
				boolean isSysTimeHigherComputed = Boolean.FALSE;
				boolean isTotalSysTimeComputed = Boolean.FALSE;
				boolean isTotalUsrTimeComputed = Boolean.FALSE;
				if(gcEvent.getGCEventDetail() != null) {
					GCEventDetail gcEventDetail = gcEvent.getGCEventDetail();
					List<GCEvent> realTimeHigherThanUserAndSystemPhases = gcEventDetail.realTimeHigherThanUserAndSystem();
					if(realTimeHigherThanUserAndSystemPhases != null && realTimeHigherThanUserAndSystemPhases.size() > 0 ) {
						realTimeHigherThanUserAndSystem.addAll(realTimeHigherThanUserAndSystemPhases);
						isRealTimeHigherComputed = Boolean.TRUE;
					}
					List<GCEvent> sysTimeHigherThanUserPhases = gcEventDetail.sysTimeHigherThanUser();
					if(sysTimeHigherThanUserPhases != null && sysTimeHigherThanUserPhases.size() > 0 ) {
						sysTimeHigherThanUser.addAll(sysTimeHigherThanUserPhases);
						isSysTimeHigherComputed = Boolean.TRUE;
					}
					float sysTime = gcEventDetail.totalSysTime();
					// -1 marks an unavailable value
					if(sysTime != -1.0F ) {
						totalSysTime += sysTime;
						isTotalSysTimeComputed = Boolean.TRUE;
					}
					float usrTime = gcEventDetail.totalUsrTime();
					if(usrTime != -1.0F ) {
						totalUsrTime += usrTime;
						isTotalUsrTimeComputed = Boolean.TRUE;
					}
				}
				// A null GCTime makes the getSysTime call throw. The catch then skips the rest of
				// this event, but any detail values already added stay in the totals.
				GCTime gcTime = gcEvent.getGcTime();
				if(!isRealTimeHigherComputed && isRealTimeHigherThanUserAndSystem(gcTime)) {
					realTimeHigherThanUserAndSystem.add(gcEvent);
				}
				if(!isSysTimeHigherComputed && isSysTimeHigherThanUser(gcTime)) {
					sysTimeHigherThanUser.add(gcEvent);
				}
				if(!isTotalSysTimeComputed) {
					totalSysTime += gcTime.getSysTime();
				}
				if(!isTotalUsrTimeComputed) {
					totalUsrTime += gcTime.getUserTime();
				}
			}catch (Exception e) {
				continue;
			}
		}
		// Stays null when doAnalyze returns early on a null log or null event list.
		cpuTimeStats = new CPUTimeStats(totalUsrTime, totalSysTime, totalUsrTime+totalSysTime);
		return Boolean.TRUE;
	}
	
	/**
	 * Real time is greater than user time plus sys time (with a 0.2 tolerance), both of which must be positive.
	 * 
	 * This is usually an issue with how the virtual or physical machine (or its O/S) is performing than that of collectors.
	 */
	public static boolean isRealTimeHigherThanUserAndSystem(GCTime gcTime)  {
		try {
			if(gcTime == null) 
				return Boolean.FALSE;
			// Example: user 0.1, sys 0.1 and real 0.5 gives 0.5 > 0.4, so it is flagged, while
			// real 0.35 is not. A zero user or sys time is never flagged.
			if (gcTime.getUserTime() > 0 && gcTime.getSysTime() > 0 && 
					gcTime.getRealTime() > gcTime.getUserTime()  + gcTime.getSysTime() + 0.2) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
        }
		return Boolean.FALSE;
	}
	
	/**
	 * 1. This can happen as system time often includes time until the GC thread gets scheduled and not just the time taken to collect. 
	 * If the system is under heavy load, this can be higher.
	 */
	public static boolean isSysTimeHigherThanUser(GCTime gcTime)  {
		try {
			if(gcTime == null) 
				return Boolean.FALSE;
			// Strictly greater, and both must be positive, so equal values or a zero user time are
			// never flagged.
			if (gcTime.getUserTime() > 0 && gcTime.getSysTime() > 0 && 
					gcTime.getSysTime() > gcTime.getUserTime() ) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
        }
		return Boolean.FALSE;
	}
	
	public List<GCEvent> getRealTimeHigherThanUserAndSystem() {
		return realTimeHigherThanUserAndSystem;
	}

	public List<GCEvent> getSysTimeHigherThanUser() {
		return sysTimeHigherThanUser;
	}

	public CPUTimeStats getCpuTimeStats() {
		return cpuTimeStats;
	}
	
}
