/*
 * Builds the top-level navigation menu. Visibility mostly depends on two inputs: whether the
 * session holds a "user" attribute and whether CloudUtil reports a dashboard instance. Dashboard
 * and My Account appear only when there is a user and the instance is not a dashboard instance.
 * Sign In, Tools and Close Session can appear only in the other case, and then AppOffering
 * decides. Learn and Customer are always shown, and they nest the item lists that GCLearnMenuItem
 * and GCCustomerMenuItem build. My Account nests the list from GCUserAvatarMenuItem.
 */
package com.renvalor.diamondgc.ui.menu;

import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum GCMenuItemType implements MenuItemType {

	Dashboard("Dashboard", Boolean.FALSE, "dashboard"),
	Pricing("Pricing", Boolean.FALSE, "pricing"),
	Learn("Learn", Boolean.FALSE, "learn-dropdown"),
	Customer("Customer", Boolean.FALSE, "customer-dropdown"),
	UserAvatar("My Account", Boolean.FALSE, "dropdown"),
	Tools("Tools", Boolean.FALSE, "tool"),
	/**
	 * Sign In is the only constant flagged as modal.
	 */
	SignIn("Sign In", Boolean.TRUE, ""),
	CloseSession("Close Session", Boolean.FALSE, "home");
	
	private String uiText;
	private Boolean isModal;
	private String menuId;
	
	private GCMenuItemType(String uiText) {
		this(uiText, Boolean.FALSE, "");
	}

	private GCMenuItemType(String uiText, Boolean isModal, String menuId) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;
	}
	
	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<MenuItem>(GCMenuItemType.values().length);
		for(GCMenuItemType gcMenuItem : GCMenuItemType.values()) {
			MenuItem menuItem = gcMenuItem.build(request);
			if(menuItem.display()) {
				result.add(menuItem);
			}
		}
		return result;
	}
	
	public MenuItem build(HttpServletRequest request) {
		boolean isDisplay = Boolean.FALSE;
		String targetURL = null;
		List<MenuItem> subMenu = null;
		String newTab = "";
		switch (this) {
		case Pricing:
			// Pricing is shown only when all five offering checks pass. Its URL is computed even
			// when the item is hidden.
			if(AppOffering.isFree() && !AppOffering.isEnterpriseHosted() && ! AppOffering.isEnterprise() && !ChinaUtil.isChinese() && ! CloudUtil.isDashboardInstance()) {
				isDisplay = Boolean.TRUE;
			}
			targetURL = TextUtil.getURLWithPrefix(request, App.GC_EASY.pricingPage());
			newTab = "target=\"_blank\"";
			break;
		case Learn:
			isDisplay = Boolean.TRUE;
			subMenu = GCLearnMenuItem.buildMenu(request);
			break;
		case Customer:
			isDisplay = Boolean.TRUE;
			subMenu = GCCustomerMenuItem.buildMenu(request);
			break;
		case SignIn:
			// Per the servlet API, getSession() creates a session when none exists, so this check
			// never sees a null session.
			if(request.getSession().getAttribute("user") == null || CloudUtil.isDashboardInstance()) {
				isDisplay = AppOffering.displaySignInMenuItem(request);
			} else {
				isDisplay = Boolean.FALSE;
			}

			targetURL = TextUtil.getURLWithPrefix(request, App.GC_EASY.signInModal());
			break;
		case Dashboard:
			// This condition is the exact negation of the one guarding Sign In, so Dashboard and
			// Sign In never both pass their session check.
			if(request.getSession().getAttribute("user") != null && ! CloudUtil.isDashboardInstance()) {
				isDisplay = Boolean.TRUE;
			} else {
				isDisplay = Boolean.FALSE;
			}
			targetURL = TextUtil.getURLWithPrefix(request, App.GC_EASY.dashboardPage());
			break;
		case Tools:
			// Tools has no else branch; a signed-in user on a non-dashboard instance keeps the
			// default hidden flag.
			if(request.getSession().getAttribute("user") == null || CloudUtil.isDashboardInstance()) {
				isDisplay = AppOffering.displayToolsMenuItem(request);
			}
			targetURL = GCHomePageBuilder.toolMenuURL(request);
			break;
		case UserAvatar:
			if(request.getSession().getAttribute("user") != null && ! CloudUtil.isDashboardInstance()) {
				isDisplay = Boolean.TRUE;
			}
			// The submenu is built even when My Account is hidden; it simply goes unused because
			// buildMenu drops the hidden item.
			subMenu = GCUserAvatarMenuItem.buildMenu(request);
			break;
		case CloseSession:
			if(request.getSession().getAttribute("user") == null || CloudUtil.isDashboardInstance()) {
				isDisplay = AppOffering.displayCloseSessionInMenuItem(request);
			} else {
				isDisplay = Boolean.FALSE;
			}

			// The logout URL carries the fixed pair p=ty plus parameter a, which holds the Base64
			// of App.GC_EASY's string form.
			targetURL = TextUtil.getURLWithPrefix(request, "./logout")+"?"+"p=ty"+"&"+"a"+"="+CodecUtil.base64Encode(App.GC_EASY.toString());
			break;
		default:
		}
		return new MenuItem(this, isDisplay, targetURL, subMenu, newTab, null);
	}
	
	public String uiText() {
		return this.uiText;
	}
	
	public String menuId() {
		return this.menuId;
	}
	
	public boolean isModal() {
		return this.isModal;
	}
	
	public String toString() {
		return this.uiText;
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
}
