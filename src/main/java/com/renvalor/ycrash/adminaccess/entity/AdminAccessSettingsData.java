/*
 * Holds the URL list read from admin-access-settings.json; urls is null until setUrls is called.
 */
package com.renvalor.ycrash.adminaccess.entity;

import java.util.List;

/**
 * admin-access-settings.json: the URLs that ask for the admin password.
 */
public class AdminAccessSettingsData {

	private List<String> urls;

	public List<String> getUrls() {
		return urls;
	}

	public void setUrls(List<String> urls) {
		this.urls = urls;
	}
}
