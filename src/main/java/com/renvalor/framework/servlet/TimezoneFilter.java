/*
 * Checks each request for a "ts" parameter holding a timestamp with dashes in its time part. It
 * converts that value from a fixed zone to UTC in the same dashed format and prints each step to
 * standard output. The request always continues to the chain afterwards.
 */
package com.renvalor.framework.servlet;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class TimezoneFilter implements Filter {


	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {

		HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;

		Map<String, String[]> map = new HashMap<String, String[]>(httpServletRequest.getParameterMap());
		if (map.containsKey("ts")) {

			System.out.println("timestamp found->" + map.get("ts")[0]);
			System.out.println("map->" + map);

			String nativeTimeZone = "Asia/Calcutta";
			String ts = map.get("ts")[0];
			// Expects a date and a time joined by "T", with the time written as HH-mm-ss; the
			// dashes become colons so the value parses. For "10-30-00" in Asia/Calcutta
			// (UTC+5:30), the UTC instant reads "05:00:00Z", which the following steps turn back
			// into "05-00-00" without the "Z".
			String[] parts = ts.split("T");
			String datePart = parts[0];
			String timePart = parts[1].replace('-', ':');
			ts = datePart + "T" + timePart;

			ts = TimezoneFilter.convertToUTCTime(ts, nativeTimeZone).toString();
			System.out.println(ts);

			parts = ts.split("T");
			datePart = parts[0];
			timePart = parts[1].replace(':', '-');
			ts = datePart + "T" + timePart;
			ts = ts.replace("Z", "");
			System.out.println(ts);
		}

		filterChain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void destroy() {

	}

	/**
	 * Parses the value as a zone-less local time, attaches the given zone, then shifts to UTC
	 * while keeping the same instant. The pattern requires seconds, and a malformed value or
	 * unknown zone id throws.
	 */
	public static Instant convertToUTCTime(String nativeDateTime, String nativeTimeZone) {

		ZonedDateTime localDateTime = LocalDateTime
				.parse(nativeDateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
				.atZone(ZoneId.of(nativeTimeZone));
		ZonedDateTime utcDateTime = localDateTime.withZoneSameInstant(ZoneId.of("UTC"));
		return utcDateTime.toInstant();
	}
}
