/*
 * Mutable bean for what a servlet reports back: a status, a message, result text, a redirect
 * target, an arbitrary data payload, a numeric code and an org.json object. It has no logic, so
 * callers fill only the fields they need and leave the rest unset.
 */
package com.renvalor.entity;

import org.json.JSONObject;

/**
 * JSON answer of the servlets, written with Gson.
 */
public class Response {
    /**
     * Boxed, so it stays null until set, while code starts at 0.
     */
    private Boolean status;
    private String message;
    private String results;
    private String redirectTo;
    private Object data;
    private int code;
    private JSONObject jsonObject;

    public Boolean getStatus() { return status; }
    public void setStatus(Boolean status) { this.status = status; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getResults() { return results; }
    public void setResults(String results) { this.results = results; }
    public String getRedirectTo() { return redirectTo; }
    public void setRedirectTo(String redirectTo) { this.redirectTo = redirectTo; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public JSONObject getJsonObject() { return jsonObject; }
    public void setJsonObject(JSONObject jsonObject) { this.jsonObject = jsonObject; }
}
