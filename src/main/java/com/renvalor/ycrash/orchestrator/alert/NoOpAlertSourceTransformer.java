/*
 * Ignores both the request and the payload and always returns a new empty list, so callers get no
 * action request for such a source and need no null check.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * For sources with no action mapping: no action request.
 */
public class NoOpAlertSourceTransformer implements AlertSourceTransformer {

	@Override
	public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
		return new ArrayList<>(0);
	}
}
