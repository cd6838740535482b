/*
 * Holds one ac_course row: the id, the name and the price that AcademyCourseDAO reads into it.
 */
package com.renvalor.academy.entity;

/**
 * An academy course (ac_course).
 */
public class AcademyCourseData {
    private int courseId;
    private String name;
    /**
     * Stored as a float, so the price can carry cents; AcademyUtil prices in whole dollars.
     */
    private float price;

    public int getCourseId() { return courseId; }
    public void setCourseId(int courseId) { this.courseId = courseId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public float getPrice() { return price; }
    public void setPrice(float price) { this.price = price; }
}
