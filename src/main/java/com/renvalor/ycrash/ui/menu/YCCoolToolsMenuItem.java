/*
 * Defines the links listed under the cool-tools menu and turns each one into a MenuItem for a
 * request. buildMenu goes through the constants in declaration order, calls build on each, and
 * keeps only the items whose display flag is set. YCMenuItemType's COOLTOOLS entry uses that list
 * as its submenu. Each constant holds its label, menu id and image flag, and build adds the
 * target, the new-tab attribute and the tagline.
 */
package com.renvalor.ycrash.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * YCCoolToolsMenuItem contains the cool tools menuItems for yCrash
 * 
 * 
 */
public enum YCCoolToolsMenuItem implements MenuItemType {	
	
	/**
	 * All five constants use the three-argument constructor, so every one has isModal FALSE and
	 * coolToolsImage TRUE.
	 */
	GCeasy("GCeasy", Boolean.TRUE, "GCeasy"),
	FastThread("fastThread", Boolean.TRUE, "fastThread"),
	HeapHero("HeapHero", Boolean.TRUE, "HeapHero"),
	TopCommand("top command", Boolean.TRUE,"top command"),
	BuggyApp("BuggyApp", Boolean.TRUE, "BuggyApp");
	
	/**
	 * build passes exactly one of these taglines to MenuItem for each constant.
	 */
	public static final String GCEASY_TAGLINE = "Universal GC Log Analyzer";
	public static final String FASTTHREAD_TAGLINE = "Java Thread Dump Analyzer";
	public static final String HEAPHERO_TAGLINE = "Java & Android Heap Dump Analyzer";
	public static final String TOP_ANALYZER_TAGLINE = "'top' Command Analyzer";
	public static final String BUGGYAPP_TAGLINE = "Simulate performance problems";

	private String uiText;
	private Boolean isModal;
	private String menuId;
	private Boolean coolToolsImage;

	/**
	 * This form sets the image flag to FALSE, but no declared constant uses it.
	 */
	YCCoolToolsMenuItem(String uiText, String menuId) {
		this(uiText, Boolean.FALSE, menuId);
	}

	YCCoolToolsMenuItem(String uiText, Boolean coolToolsImage, String menuId) {
		// The second parameter here is the image flag, not isModal; isModal is fixed to FALSE when
		// delegating.
		this(uiText, Boolean.FALSE, coolToolsImage, menuId );
	}
	YCCoolToolsMenuItem(String uiText, Boolean isModal, Boolean coolToolsImage, String menuId) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;
		this.coolToolsImage = coolToolsImage;
	}
	
	/**
	 * The list is presized to the number of constants; values() keeps declaration order, so the
	 * submenu order follows the order of the constants above.
	 */
	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<MenuItem>(
				YCCoolToolsMenuItem.values().length);
		for (YCCoolToolsMenuItem ycCoolToolsMenuItem : YCCoolToolsMenuItem.values()) {
			MenuItem menuItem = ycCoolToolsMenuItem.build(request);
			if (menuItem.display()) {
				result.add(menuItem);
			}
		}	
		return result;
	}
	
	
	@Override
	public MenuItem build(HttpServletRequest request) {
		// Every case below sets this to TRUE, so each constant currently yields a displayed item.
		// The default branch would keep FALSE with a null target.
		boolean isDisplay = Boolean.FALSE;
		String targetURL = null;
		String newTab = "";
		String tagline = "";
		
		switch (this) {
		
		// The first three cases use absolute external targets. TopCommand and BuggyApp use bare
		// JSP page names with no URL prefix applied, unlike YCMenuItemType, which wraps its
		// targets with TextUtil.
		case GCeasy:
			isDisplay = Boolean.TRUE;
			targetURL = "https://gceasy.io/";
			// newTab is a literal HTML attribute string rather than a boolean, and all five cases
			// set the same value.
			newTab = "target=\"_blank\"";
			tagline = GCEASY_TAGLINE;
			break;
		case FastThread:
			isDisplay = Boolean.TRUE;
			targetURL = "https://fastthread.io/";
			newTab = "target=\"_blank\"";
			tagline = FASTTHREAD_TAGLINE;
			break;
		case HeapHero:
			isDisplay = Boolean.TRUE;
			targetURL = "https://heaphero.io/";
			newTab = "target=\"_blank\"";
			tagline = HEAPHERO_TAGLINE;
			break;
		case TopCommand:
			isDisplay = Boolean.TRUE;
			targetURL = "yc-top-analyzer.jsp";
			newTab = "target=\"_blank\"";
			tagline = TOP_ANALYZER_TAGLINE;
			break;
		case BuggyApp:
			isDisplay = Boolean.TRUE;
			targetURL = "bg-index.jsp";
			newTab = "target=\"_blank\"";
			tagline = BUGGYAPP_TAGLINE;
			break;
		default:
			break;
		}
		return new MenuItem(this, isDisplay, targetURL, newTab, tagline);
	}

	@Override
	public String uiText() {
		return this.uiText;
	}

	public boolean isModal() {
		return isModal;
	}

	public String toString() {
		return this.uiText;
	}

	@Override
	public String menuId() {
		return menuId;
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
		return coolToolsImage;
	}

}
