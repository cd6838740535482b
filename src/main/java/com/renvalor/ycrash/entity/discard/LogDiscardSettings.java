/*
 * Wraps DiscardSettings under discardErrors. The static factory builds a new instance on every
 * call and fills it by calling LogDiscardSettingsLoader.loadLogDiscardSettingsLoader() again, so
 * callers get separate objects.
 */
package com.renvalor.ycrash.entity.discard;

import com.renvalor.ycrash.util.LogDiscardSettingsLoader;

public class LogDiscardSettings {
	private DiscardSettings discardErrors;
	
	public DiscardSettings getDiscardErrors() {
		return discardErrors;
	}
	public void setDiscardErrors(DiscardSettings discardErrors) {
		this.discardErrors = discardErrors;
	}
	
	public static LogDiscardSettings getLogDiscardSettings() {
		LogDiscardSettings logDiscardSettings=new LogDiscardSettings();
		logDiscardSettings.setDiscardErrors(LogDiscardSettingsLoader.loadLogDiscardSettingsLoader());
		return logDiscardSettings;
	}
}
