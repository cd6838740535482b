/*
 * Defines the user-avatar dropdown entries as enum constants and turns them into MenuItem objects
 * for one request. buildMenu walks the constants in declaration order and calls build on each. It
 * keeps only the items whose display flag is set. build decides visibility from the session's
 * "user" attribute, the dashboard-instance check and, for billing, the locale check, and it
 * resolves each entry's target URL from the request.
 */
package com.renvalor.diamondgc.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum GCUserAvatarMenuItem implements MenuItemType {	
	MyProfile("My Profile"),  
	PaymentHistory("Billing"),  
	/**
	 * AlertSettings is the only constant marked modal; the others go through the one-argument
	 * constructor, which sets isModal to FALSE.
	 */
	AlertSettings("Alert Settings", Boolean.TRUE),
	LogOut("Logout");
	
	private String uiText;
	private Boolean isModal;
	private String menuId;
	
	private GCUserAvatarMenuItem(String uiText) {
		this(uiText, Boolean.FALSE);
	}
	private GCUserAvatarMenuItem(String uiText, Boolean isModal) {
		this.uiText = uiText;
		this.isModal = isModal;
	}
	
	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		// Sized to the constant count, which is the most items the list can hold; entries keep the
		// constants' declaration order.
		final List<MenuItem> result = new ArrayList<>(values().length);

		for(GCUserAvatarMenuItem gcUserAvatarMenuItem : GCUserAvatarMenuItem.values()) {
			final MenuItem menuItem = gcUserAvatarMenuItem.build(request);
			
			if (menuItem.display()) {
				result.add(menuItem);
			}
		}
		
		return result;
	}
	
	public MenuItem build(HttpServletRequest request) {
		// Each case computes the URL even when the item stays hidden; isDisplay becomes true only
		// if the session holds a "user" attribute and this is not a dashboard instance.
		boolean isDisplay = Boolean.FALSE;
		String targetURL = null;
		String newTab = "";
		
		switch(this) {
		case MyProfile:
			if (request.getSession().getAttribute("user") != null && 
					!CloudUtil.isDashboardInstance())
				isDisplay = Boolean.TRUE;
			
			targetURL = TextUtil.getURLWithPrefix(request, App.GC_EASY.myProfilePage());
			break;
		// Billing has one extra condition beyond the other entries: it stays hidden whenever
		// ChinaUtil.isChinese() returns true.
		case PaymentHistory:
			if (request.getSession().getAttribute("user") != null && 
					!CloudUtil.isDashboardInstance() && !ChinaUtil.isChinese())
				isDisplay = Boolean.TRUE;
			
			targetURL = TextUtil.getURLWithPrefix(request, App.GC_EASY.paymentHistoryPage());
			break;
		case AlertSettings:
			if (request.getSession().getAttribute("user") != null && 
					!CloudUtil.isDashboardInstance())
				isDisplay = Boolean.TRUE;
			
			targetURL = TextUtil.getURLWithPrefix(request, App.GC_EASY.alertSettingsPage());
			break;
		case LogOut:
			if (request.getSession().getAttribute("user") != null && 
					!CloudUtil.isDashboardInstance())
				isDisplay = Boolean.TRUE;
			
			// The logout URL carries the string form of App.GC_EASY, Base64-encoded, as query
			// parameter a.
			targetURL = TextUtil.getURLWithPrefix(request, "./logout") + "?" + "a" + "=" + CodecUtil.base64Encode(App.GC_EASY.toString());
			break;
		} // end switch(this)
		
		return new MenuItem(this, isDisplay, targetURL, newTab);
	}
	
	public String uiText(){
		return uiText;
	}
	public boolean isModal() {
		return isModal;
	}
	@Override
	public String toString() {
		return uiText;
	}
	public String menuId() {
		return menuId;
	}
	public boolean profileMenu() {
		return Boolean.FALSE;
	}
	public boolean widget() {
		return Boolean.FALSE;
	}
	public boolean coolToolImages() {
		return Boolean.FALSE;
	}
} // end GCUserAvatarMenuItem
