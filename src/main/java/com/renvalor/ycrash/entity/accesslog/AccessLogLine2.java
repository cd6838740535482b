/*
 * Holds the values from one parsed access log line as plain getters and setters.
 * AccessLogElement.setContent fills it one field at a time, matching each format element to a
 * setter. A field whose text is "-" is skipped, so it keeps its default: null for strings, 0 for
 * size and response time, and -1 for the four ports. The fields are independent, so setters can be
 * called in any order, and a later call overwrites an earlier one.
 */
package com.renvalor.ycrash.entity.accesslog;

import com.renvalor.diamondgc.entity.TimeUnitType;

public class AccessLogLine2 {
	
	private String clientIPAddress;
	private String localIPAddress;
	private String virtualHost;
	/**
	 * The four ports start at -1, which marks them as not set. setContent only calls these setters
	 * after Integer.parseInt succeeds. If the text is "-" or parsing throws, the port keeps -1,
	 * because the exception is caught and logged in setContent.
	 */
	private int port = -1;
	private int canonicalPort = -1;
	private int localPort = -1;
	private int remotePort = -1;
	private String remoteHost;
	private String remoteLog;
	private String remoteUser;
	private String requestMethod;
	private String requestProtocol;
	private String requestedURLPath;
	private String requestTimestamp;
	private String queryString;
	private String firstRequestLine;
	/**
	 * Kept as the raw text from the log, such as "404". It is not parsed to a number.
	 */
	private String statusCode;
	/**
	 * Filled from the "b" and "B" elements through convertToBytes. Text that is not a number, such
	 * as "12k", is stored as -1. A "-" is filtered out earlier, so it leaves the default 0, the
	 * same as when the format has no size element.
	 */
	private long responseSizeInBytes;
	private String referer;
	private String userInfo;
	/**
	 * Gets the "O" element's text unchanged, with no check and no conversion. This differs from
	 * responseSizeInBytes, which is parsed to a long.
	 */
	private String preciseObjectSize;
	/**
	 * For "T" and "{s}T", the value is stored as parsed. The "D" and "{us}T" forms pass through
	 * TimeUnitType.normalizeSeconds with MICROSECOND first, and "{ms}T" with MILLISECOND, so one
	 * field serves every unit. For example, "D" text "1500000" is normalized as microseconds
	 * before it is stored. A value that fails Float.valueOf leaves the default 0.
	 */
	private float responseTime;
	private TimeUnitType timeUnitType;
	private String requestHeader;
	private String userAgent;
	private String xForwarded;
	
	public String getClientIPAddress() {
		return clientIPAddress;
	}
	public void setClientIPAddress(String clientIPAddress) {
		this.clientIPAddress = clientIPAddress;
	}
	public String getVirtualHost() {
		return virtualHost;
	}
	public void setVirtualHost(String virtualHost) {
		this.virtualHost = virtualHost;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getRemoteHost() {
		return remoteHost;
	}
	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}
	public String getRemoteLog() {
		return remoteLog;
	}
	public void setRemoteLog(String remoteLog) {
		this.remoteLog = remoteLog;
	}
	public String getRemoteUser() {
		return remoteUser;
	}
	public void setRemoteUser(String remoteUser) {
		this.remoteUser = remoteUser;
	}
	public String getRequestTimestamp() {
		return requestTimestamp;
	}
	public void setRequestTimestamp(String requestTimestamp) {
		this.requestTimestamp = requestTimestamp;
	}
	public String getFirstRequestLine() {
		return firstRequestLine;
	}
	public void setFirstRequestLine(String firstRequestLine) {
		this.firstRequestLine = firstRequestLine;
	}
	public String getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
	public long getResponseSizeInBytes() {
		return responseSizeInBytes;
	}
	public void setResponseSizeInBytes(long responseSizeInBytes) {
		this.responseSizeInBytes = responseSizeInBytes;
	}
	public String getReferer() {
		return referer;
	}
	public void setReferer(String referer) {
		this.referer = referer;
	}
	public String getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}
	public String getPreciseObjectSize() {
		return preciseObjectSize;
	}
	public void setPreciseObjectSize(String preciseObjectSize) {
		this.preciseObjectSize = preciseObjectSize;
	}
	public float getResponseTime() {
		return responseTime;
	}
	public void setResponseTime(float responseTime) {
		this.responseTime = responseTime;
	}
	public TimeUnitType getTimeUnitType() {
		return timeUnitType;
	}
	public void setTimeUnitType(TimeUnitType timeUnitType) {
		this.timeUnitType = timeUnitType;
	}
	public String getRequestHeader() {
		return requestHeader;
	}
	public void setRequestHeader(String requestHeader) {
		this.requestHeader = requestHeader;
	}
	public String getUserAgent() {
		return userAgent;
	}
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	public String getRequestedURLPath() {
		return requestedURLPath;
	}
	public void setRequestedURLPath(String requestedURLPath) {
		this.requestedURLPath = requestedURLPath;
	}
	public String getLocalIPAddress() {
		return localIPAddress;
	}
	public void setLocalIPAddress(String localIPAddress) {
		this.localIPAddress = localIPAddress;
	}
	public String getRequestProtocol() {
		return requestProtocol;
	}
	public void setRequestProtocol(String requestProtocol) {
		this.requestProtocol = requestProtocol;
	}
	public String getRequestMethod() {
		return requestMethod;
	}
	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}
	public String getQueryString() {
		return queryString;
	}
	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}
	public int getCanonicalPort() {
		return canonicalPort;
	}
	public void setCanonicalPort(int canonicalPort) {
		this.canonicalPort = canonicalPort;
	}
	public int getLocalPort() {
		return localPort;
	}
	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}
	public int getRemotePort() {
		return remotePort;
	}
	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}
	public String getxForwarded() {
		return xForwarded;
	}
	public void setxForwarded(String xForwarded) {
		this.xForwarded = xForwarded;
	}

}
