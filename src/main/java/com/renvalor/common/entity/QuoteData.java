/*
 * Holds one QUOTE row as a plain bean: who asked (name, email, phone, job title, country), for
 * which product, their comments and how the quote stands.
 */
package com.renvalor.common.entity;

/**
 * A row of the QUOTE table: a request for a price.
 */
public class QuoteData {
    private int id;
    private String name;
    private String email;
    private String country;
    private String comments;
    private String product;
    /**
     * Typed as Status, not as a string, so only that type's values can be stored here.
     */
    private Status status;
    private String phoneNum;
    private String jobTitle;
    /**
     * Free text kept with the quote; nothing here gives it a format.
     */
    private String estimateAnalysis;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getComments() { return comments; }
    public void setComments(String comments) { this.comments = comments; }
    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public String getPhoneNum() { return phoneNum; }
    public void setPhoneNum(String phoneNum) { this.phoneNum = phoneNum; }
    public String getJobTitle() { return jobTitle; }
    public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
    public String getEstimateAnalysis() { return estimateAnalysis; }
    public void setEstimateAnalysis(String estimateAnalysis) { this.estimateAnalysis = estimateAnalysis; }
}
