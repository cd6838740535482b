/*
 * Holds one api_access row that APIAccessDAO.toData fills. The key with its call limit and period
 * is read back by key or by user.
 */
package com.renvalor.common.entity;

/**
 * A row of api_access: a user's API key with its rate limit (max calls per period in hours).
 */
public class APIAccessData {
    private int apiAccessId;
    private int userId;
    private String apiKey;
    /**
     * Works with timePeriod: for example 100 with 24 allows 100 calls in each 24 hours.
     */
    private int maxCount;
    private int timePeriod;
    /**
     * The address passed to APIAccessDAO.insert when the key was created.
     */
    private String ipAddress;

    public int getApiAccessId() { return apiAccessId; }
    public void setApiAccessId(int apiAccessId) { this.apiAccessId = apiAccessId; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public int getMaxCount() { return maxCount; }
    public void setMaxCount(int maxCount) { this.maxCount = maxCount; }
    public int getTimePeriod() { return timePeriod; }
    public void setTimePeriod(int timePeriod) { this.timePeriod = timePeriod; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
}
