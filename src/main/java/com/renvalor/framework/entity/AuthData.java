/*
 * The decision and the api_access row are fixed when the object is built, while the message can be
 * attached afterwards. Callers can therefore create the result first and add the reason for a
 * refusal later.
 */
package com.renvalor.framework.entity;

import com.renvalor.common.entity.APIAccessData;

/**
 * Outcome of an API authorisation: whether it passed, the api_access row that passed it (free
 * offering) and the refusal message.
 */
public class AuthData {
    private final boolean authorized;
    private final APIAccessData apiAccessData;
    /**
     * Stays null until setMessage is called.
     */
    private String message;

    public AuthData(boolean authorized, APIAccessData apiAccessData) {
        this.authorized = authorized;
        this.apiAccessData = apiAccessData;
    }

    public boolean isAuthorized() { return authorized; }
    public APIAccessData getApiAccessData() { return apiAccessData; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
