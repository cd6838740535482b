/*
 * Holds the fields of one access-log line, filled one token at a time by
 * AccessLogElement.setContent. Most values stay as the raw log text. Only port is parsed to an
 * int, and response time to a float in seconds. A field whose directive is absent, or whose token
 * was "-", keeps its default: null, -1 for port or 0 for response time.
 */
package com.renvalor.ycrash.entity.accesslog;

import com.renvalor.diamondgc.entity.TimeUnitType;

public class AccessLogLine2 {
	private String clientIPAddress;
	private String virtualHost;
	/**
	 * -1 means no port was stored. setContent only calls setPort after Integer.parseInt succeeds.
	 */
	private int port = -1;
	/**
	 * Filled from the REMOTE_HOST directive (h).
	 */
	private String remotHost;
	private String remoteLog;
	private String remoteUser;
	private String requestedURLPath;
	/**
	 * Kept as the log text matched by AccessLogElement.TIMESTAMP_FORMAT and is not parsed to a
	 * date here.
	 */
	private String requestTimestamp;
	private String firstRequestLine;
	/**
	 * Kept as text such as "404".
	 */
	private String statusCode;
	/**
	 * Holds the %b value as text; the dash form never reaches it because setContent returns before
	 * the switch.
	 */
	private String responseSizeInBytes;
	
	
	private String referer;		
	private String userInfo;
	private String preciseObjectSize;	
	/**
	 * Stores seconds. Millisecond and microsecond directives are converted in setContent before
	 * they reach this setter.
	 */
	private float responseTime;
	/**
	 * Nothing in AccessLogElement sets this field, so it stays null unless a caller sets it
	 * directly.
	 */
	private TimeUnitType timeUnitType;
	private String requestHeader;
	private String userAgent;

	

	
	public AccessLogLine2() {
	}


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


	public String getRemotHost() {
		return remotHost;
	}


	public void setRemotHost(String remotHost) {
		this.remotHost = remotHost;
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


	public String getResponseSizeInBytes() {
		return responseSizeInBytes;
	}


	public void setResponseSizeInBytes(String responseSizeInBytes) {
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
	
	
	
	
}
