/*
 * Builds the profile dropdown that YCMenuItemType attaches to its USERAVATAR entry; buildMenu
 * calls build on each constant in declaration order and keeps the displayed items. UserName has no
 * fixed label: its build stores a greeting in a ThreadLocal, and uiText, toString and getUiText
 * read it back on the same thread, so build must run before the label is rendered. Teams shows for
 * any session user, and Profile and AppSettings also need displayYCMenuItemInPE. Logout shows
 * whenever YCMenuItemType.isUserLoggedIn is true.
 */
package com.renvalor.ycrash.ui.menu;

import com.renvalor.academy.servlet.AcademyQuestionServlet;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * YCMyProfileMenuItem contains menuItems for profile links
 * 
 * 
 */
public enum YCMyProfileMenuItem implements MenuItemType {
	UserName("", Boolean.FALSE, "userName"),
	Profile("My Profile", Boolean.FALSE, ""),
	Teams("My Teams", Boolean.FALSE, ""),
	AppSettings("Tool Settings", Boolean.FALSE, ""),
	Logout("Logout", Boolean.FALSE, "");

	private String uiText;
	private Boolean isModal;
	private String menuId;

	/**
	 * Enum constants are shared singletons, so the greeting is kept per thread to stop concurrent
	 * requests from seeing each other's names. A value stays on the thread until the next UserName
	 * build clears or replaces it.
	 */
	private static final ThreadLocal<String> userGreeting = new ThreadLocal<String>();

	YCMyProfileMenuItem(String uiText) {
		this(uiText, Boolean.FALSE, "");
	}

	/**
	 * UserName's empty text is replaced for the current thread in build once a user is found.
	 */
	YCMyProfileMenuItem(String uiText, Boolean isModal, String menuId) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;
	}

	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<MenuItem>(
				YCMyProfileMenuItem.values().length);
		for (YCMyProfileMenuItem ycMyProfileMenuItem : YCMyProfileMenuItem.values()) {
			MenuItem menuItem = ycMyProfileMenuItem.build(request);
			if (menuItem.display()) {
				result.add(menuItem);
			}
		}
		return result;
	}

	@Override
	public MenuItem build(HttpServletRequest request) {
		boolean isDisplay = Boolean.FALSE;
		String targetURL = null;
		String newTab = "";

		switch (this) {
		case UserName:
			User user = (User) request.getSession().getAttribute("user");
			// Cleared first so that an anonymous request on a reused thread falls back to the
			// empty label instead of a previous user's greeting.
			userGreeting.remove();

			if (user != null) {
				String loggedInUserName = AcademyQuestionServlet.getUserName(user);
				if(StringUtil.isValid(loggedInUserName)) {
					// Upper-cases only the first character, so "user" becomes "User". This runs
					// only when StringUtil.isValid accepts the name; otherwise the name is
					// concatenated unchanged.
					loggedInUserName = loggedInUserName.substring(0,1).toUpperCase() + loggedInUserName.substring(1);
				}
				userGreeting.set("Hi, " + loggedInUserName);
				isDisplay = Boolean.TRUE;
				// An empty target makes the greeting a label entry rather than a page link.
				targetURL = "";
			}
			break;
		case Profile:
			if (request.getSession().getAttribute("user") != null && AppOffering.displayYCMenuItemInPE(request))   {
				isDisplay = Boolean.TRUE;
				// Profile, Teams and AppSettings append the page name to getUrlPrefix, while
				// Logout uses getURLWithPrefix.
				targetURL = TextUtil.getUrlPrefix(request) + "yc-my-profile.jsp";
			}
			break;
		case Teams:
			if (request.getSession().getAttribute("user") != null) {
				isDisplay = Boolean.TRUE;
				targetURL = TextUtil.getUrlPrefix(request) + "yc-my-team.jsp";
			}
			break;	
		case AppSettings:
			if (request.getSession().getAttribute("user") != null && AppOffering.displayYCMenuItemInPE(request))   {
				isDisplay = Boolean.TRUE;
				targetURL = TextUtil.getUrlPrefix(request) + "yc-app-settings.jsp";
			}
			break;		
		case Logout:	
			if (YCMenuItemType.isUserLoggedIn(request)){
				isDisplay = Boolean.TRUE;
			}
			// The logout URL is built even when the item is hidden. The a parameter carries the
			// Base64 of the YC identifier, which is replaced by the academy identifier on academy
			// pages.
			String param = "?a=" + CodecUtil.base64Encode(App.YC.toString());
			if (AppOffering.isAcademyAppPages(request)) {
				param = "?a=" + CodecUtil.base64Encode(App.ACADEMY.toString());
			}
			targetURL = TextUtil.getURLWithPrefix(request, "./logout") + param;
			break;
		default:
			break;
		}
		return new MenuItem(this, isDisplay, targetURL, newTab);
	}

	@Override
	public String uiText() {
		return currentText();
	}

	private String currentText() {
		String greeting = userGreeting.get();
		// Only UserName uses the thread's greeting; any other constant returns its fixed text even
		// when a greeting is set.
		if (this == UserName && greeting != null) {
			return greeting;
		}
		return this.uiText;
	}

	public boolean isModal() {
		return isModal;
	}

	public String toString() {
		return currentText();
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
		return Boolean.FALSE;
	}

	public String getUiText() {
		return currentText();
	}

}
