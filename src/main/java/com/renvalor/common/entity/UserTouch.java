/*
 * Plain mutable bean for one user_touch row: a numeric user id, the touch type and three free
 * texts, filled through setters after the no-argument constructor.
 */
package com.renvalor.common.entity;

/**
 * A contact a user made (quote, demo, ...).
 */
public class UserTouch {
    private int userId;
    /**
     * Null when the stored text matches no TouchType constant, since lineantValueOf returns null
     * then.
     */
    private TouchType touchType;
    private String product;
    private String country;
    private String comments;

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public TouchType getTouchType() { return touchType; }
    public void setTouchType(TouchType touchType) { this.touchType = touchType; }
    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getComments() { return comments; }
    public void setComments(String comments) { this.comments = comments; }
}
