/*
 * Contract every alert source implements: a payload, given as lines of text, becomes a list of
 * action requests, and the one-argument form forwards to the two-argument form with a null
 * request.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Turns the alert payload a monitoring tool posts into Action API requests for the agents.
 */
public interface AlertSourceTransformer {

	List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload);

	/** Older callers pass no request (no API key is taken from it). */
	default List<ActionRequest> buildActionRequest(List<String> payload) {
		return buildActionRequest(null, payload);
	}
}
