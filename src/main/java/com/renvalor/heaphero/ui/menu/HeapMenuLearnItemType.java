/*
 * Defines the entries of the Learn drop-down that HeapMenuItemType attaches to its Learn item.
 * buildMenu walks the constants in declaration order, builds a MenuItem with an icon name for
 * each, and keeps the displayed ones.
 */
package com.renvalor.heaphero.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum HeapMenuLearnItemType implements MenuItemType {
	Blog("Blogs"),
	WEBINARS("Webinars"),
	Training("Training"),
	Video("Videos"),
	DOCUMENTATION("Documentation"),
	FAQ("FAQ");

	private String uiText;

	HeapMenuLearnItemType(String uiText) {
		this.uiText = uiText;
	}

	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<>(values().length);
		boolean display = Boolean.FALSE;
		// Every constant has a case in build that sets display to true, so all six entries end up
		// in the list, in this order.
		for (HeapMenuLearnItemType heapMenuItem : values()) {
			MenuItem menuItem = heapMenuItem.build(request);
			display = menuItem.display();
			if (display)
				result.add(menuItem);
		}
		return result;
	}

	public MenuItem build(HttpServletRequest request) {
		boolean isDisplay = Boolean.FALSE;
		String targetURL = null;
		String pageScroll = null;
		String newTab = "";
		String iconName = null;

		// FAQ is the only relative link and opens in the same tab; every other entry points to an
		// external site and gets target="_blank".
		switch (this) {

		case Blog:
			isDisplay = Boolean.TRUE;
			targetURL = "https://blog.analyzer-one.example";
			newTab = "target=\"_blank\"";
			iconName = "header-blog";
			break;
		case Training:
			isDisplay = Boolean.TRUE;
			targetURL = "https://analyzer-two.example/java-performance-training";
			newTab = "target=\"_blank\"";
			iconName = "header-training";
			break;
		case Video:
			isDisplay = Boolean.TRUE;
			targetURL = "https://www.youtube.com/channel/CHANNEL_ID";
			newTab = "target=\"_blank\"";
			iconName = "header-videos";
			break;
		case FAQ:
			isDisplay = Boolean.TRUE;
			targetURL = "./heap-index.jsp#faq";
			iconName = "header-faq";
			break;
		case WEBINARS:
			isDisplay = Boolean.TRUE;
			targetURL = "https://blog.analyzer-two.example/webinar-archives/";
			newTab = "target=\"_blank\"";
			iconName = "header-webinars";
			break;
		case DOCUMENTATION:
			isDisplay = Boolean.TRUE;
			targetURL = "https://docs.analyzer-two.example/";
			newTab = "target=\"_blank\"";
			iconName = "header-docs";
			break;
		default:
			break;
		}
		// pageScroll is never assigned here, so it is always passed as null; the sub-menu argument
		// is null because these entries have no children.
		return new MenuItem(this, isDisplay, targetURL, null, newTab, null, pageScroll, iconName);
	}

	public String uiText() {
		return uiText;
	}

	@Override
	public String toString() {
		return uiText;
	}

	public boolean profileMenu() {
		return Boolean.FALSE;
	}

	@Override
	public boolean widget() {
		return Boolean.FALSE;
	}

	@Override
	public boolean coolToolImages() {
		return Boolean.FALSE;
	}

	/**
	 * Learn entries are never modal and have no menu id, unlike the parent Learn item with its
	 * learn-dropdown id.
	 */
	@Override
	public boolean isModal() {
		return false;
	}

	@Override
	public String menuId() {
		return null;
	}
}
