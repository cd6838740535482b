/*
 * Builds the box markup step by step: headings and messages are appended to the body in call
 * order, and build wraps them in one div. That div's class list is "response-content" followed by
 * the set classes. A later call to setResponseContentClasses replaces the earlier value, and build
 * can be called more than once.
 */
package com.renvalor.util;

/**
 * HTML of the response box shown on a form after it is sent (success or failure).
 */
public class FormResponseBoxBuilder {

	public static class Builder {

		private String contentClasses = "";
		private final StringBuilder body = new StringBuilder();

		public Builder setResponseContentClasses(String classes) {
			this.contentClasses = classes;
			return this;
		}

		public Builder addResponseHeading(String heading) {
			body.append("<h4 class=\"response-heading\">").append(heading).append("</h4>");
			return this;
		}

		public Builder addResponseMessage(String message) {
			body.append("<p class=\"response-message\">").append(message).append("</p>");
			return this;
		}

		public String build() {
			return "<div class=\"response-content " + contentClasses + "\">" + body + "</div>";
		}
	}
}
