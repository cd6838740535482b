/*
 * Builds the customer drop-down entries of a menu: buildMenu turns each constant, in declaration
 * order, into a MenuItem through build and keeps only the items whose display flag is set. Success
 * Stories is always shown and links to a fixed external page. User Reviews is shown only when
 * AppOffering allows it for the request. Both open in a new tab.
 */
package com.renvalor.diamondgc.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum GCCustomerMenuItem implements MenuItemType {

	SuccessStories("Success Stories"),
	UserReviews("User Reviews", Boolean.FALSE, "reviews");
	
	private String uiText;
	private Boolean isModal;
	private String menuId;
	
	/**
	 * A constant given only a label gets a non-modal item with an empty menu id.
	 */
	private GCCustomerMenuItem(String uiText) {
		this(uiText, Boolean.FALSE, "");
	}

	private GCCustomerMenuItem(String uiText, Boolean isModal, String menuId) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;
	}
	
	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<MenuItem>(GCCustomerMenuItem.values().length);
		for(GCCustomerMenuItem gcCustomerMenuItem : GCCustomerMenuItem.values()) {
			MenuItem menuItem = gcCustomerMenuItem.build(request);
			if(menuItem.display()) {
				result.add(menuItem);
			}
		}
		return result;
	}
	
	public MenuItem build(HttpServletRequest request) {
		boolean isDisplay = Boolean.FALSE;
		String targetURL = null;
		String newTab = "";
		// Each case sets the visibility, the link and the extra anchor attribute; the MenuItem is
		// assembled from these after the switch.
		switch (this) {
		case SuccessStories:
			isDisplay = Boolean.TRUE;
			targetURL = "https://blog.product-one.example/gc-tuning-success-stories/";
			newTab = "target=\"_blank\"";
			break;
		case UserReviews:
			isDisplay = AppOffering.displayUserReviewMenuItem(request);
			targetURL = TextUtil.getURLWithPrefix(request, App.GC_EASY.userReviewPage());
			newTab = "target=\"_blank\"";
			break;
		// No current constant reaches this branch; a constant without a case would get a hidden
		// item with a null URL, which buildMenu then drops.
		default:
		}
		return new MenuItem(this, isDisplay, targetURL, null, newTab, null);
	}

	public String uiText() {
		return this.uiText;
	}
	
	public boolean isModal() {
		return this.isModal;
	}
	
	public String toString() {
		return this.uiText;
	}

	@Override
	public String menuId() {
		return this.menuId;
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
