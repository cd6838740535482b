/*
 * A plain bean of string fields only, set one by one through setters. No field is checked, derived
 * or given a default, so unset fields are null.
 */
package com.renvalor.entity;

/**
 * A piece of site content indexed in the search cluster (index content).
 */
public class Content {
    private String id;
    private String title;
    private String description;
    private String type;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
