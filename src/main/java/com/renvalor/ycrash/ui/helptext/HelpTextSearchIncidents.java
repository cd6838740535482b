/*
 * Gives help text for the incident search page's summary export and search controls, stored per
 * constant and returned by getHelpText.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextSearchIncidents {
	EXPORT_SUMMARY("Download the currently searched incident report summary in a CSV format"),
	SEARCH("Search the incidents by specific dates, application name, hostname, tags & IP address")
	;
	
	public String helpText;
	
	private HelpTextSearchIncidents(String helpText) {
		this.helpText = helpText;
	}
	
	public String getHelpText() {
		return helpText;
	}
}
