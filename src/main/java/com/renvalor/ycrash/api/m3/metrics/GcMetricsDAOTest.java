/*
 * Entry point that only calls M3DataDAOFactory.getGCMetricInstance() and ignores the result.
 */
package com.renvalor.ycrash.api.m3.metrics;

import com.renvalor.ycrash.dao.m3.M3DataDAOFactory;

public class GcMetricsDAOTest {
	public static void main(String[] args) {
		M3DataDAOFactory.getGCMetricInstance();
		
	}
}
