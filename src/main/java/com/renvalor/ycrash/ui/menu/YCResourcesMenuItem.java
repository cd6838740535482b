/*
 * Builds the "Learn" submenu entries in declaration order. Each constant supplies its label and
 * page, and build turns it into a MenuItem that opens the page in a new browser tab. Every display
 * flag is false, so the items render as plain links.
 */
package com.renvalor.ycrash.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The "Learn" submenu: the learning resources, each opened in a new tab.
 */
public enum YCResourcesMenuItem implements MenuItemType {

	TRAINING("Training", "java-performance-training.jsp"),
	COURSE("Course", "java-performance-course.jsp");

	private String uiText;
	private String targetURL;

	YCResourcesMenuItem(String uiText, String targetURL) {
		this.uiText = uiText;
		this.targetURL = targetURL;
	}

	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<MenuItem>(YCResourcesMenuItem.values().length);
		for (YCResourcesMenuItem item : YCResourcesMenuItem.values()) {
			result.add(item.build(request));
		}
		return result;
	}

	@Override
	public MenuItem build(HttpServletRequest request) {
		// The fourth argument is the anchor attribute that makes the link open in a new tab.
		return new MenuItem(this, Boolean.TRUE, targetURL, "target=\"_blank\"");
	}

	@Override
	public String uiText() {
		return uiText;
	}

	@Override
	public String menuId() {
		// The constant's name in lower case, for example "training" for TRAINING.
		return name().toLowerCase();
	}

	@Override
	public boolean isModal() {
		return Boolean.FALSE;
	}

	@Override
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

	public String toString() {
		return uiText;
	}
}
