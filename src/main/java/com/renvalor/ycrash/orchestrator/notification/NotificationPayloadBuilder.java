/*
 * Contract for turning an incident and its HTTP request into a notification payload string.
 */
package com.renvalor.ycrash.orchestrator.notification;

import com.renvalor.ycrash.entity.Incident;

import javax.servlet.http.HttpServletRequest;

public interface NotificationPayloadBuilder {
    public String buildPayload (Incident incident, HttpServletRequest request);
}
