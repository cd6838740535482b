/*
 * Defines the customer menu entries and builds MenuItem objects from them for a request. buildMenu
 * calls build on each constant in declaration order and keeps only items whose display flag is
 * set. UserReviews is shown only when the app is not enterprise-hosted and the offering check for
 * the request allows it; SuccessStories is always shown and opens in a new tab.
 */
package com.renvalor.fastthread.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum FTCustomerMenuItem implements MenuItemType{
    SuccessStories("Success Stories"),
	UserReviews("User Reviews", Boolean.FALSE, "reviews")
	;
    private String uiText;
    private Boolean isModal;
    private String menuId;

	/**
	 * Defaults to not modal with an empty menu id.
	 */
	private FTCustomerMenuItem(String uiText) {
		this(uiText, Boolean.FALSE, "");
	}

	private FTCustomerMenuItem(String uiText, Boolean isModal, String menuId) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;
	}

	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		// Sized to the number of constants, the largest size the result can reach.
		List<MenuItem> result = new ArrayList<>(FTCustomerMenuItem.values().length);
		for(FTCustomerMenuItem ftCustomerMenuItem : FTCustomerMenuItem.values()) {
			MenuItem menuItem = ftCustomerMenuItem.build(request);
			if(menuItem.display()) {
				result.add(menuItem);
			}
		}
		return result;
	}

	public MenuItem build(HttpServletRequest request) {
		// These defaults mean a constant the switch does not handle gives a hidden item with no
		// target, which buildMenu drops.
		boolean isDisplay = Boolean.FALSE;
		String targetURL = null;
		String modalID = null;
		String newTab = "";
		String pageScroll = null;
		String iconName = null;
		switch (this) {
			case UserReviews:
				// When enterprise-hosted, the item stays hidden with a null target and is filtered
				// out.
				if(!AppOffering.isEnterpriseHosted()) {
					isDisplay = AppOffering.displayUserReviewMenuItem(request);
					targetURL = TextUtil.getURLWithPrefix(request, App.FAST_THREAD.userReviewPage());
					// newTab carries an HTML attribute fragment; it stays empty for links that
					// open in the same tab.
					newTab = "target=\"_blank\"";
					iconName = "header-reviews";
				}
				break;
			case SuccessStories:
				isDisplay = Boolean.TRUE;
				targetURL = "https://blog.product.example/success-stories/";
				newTab = "target=\"_blank\"";
				iconName = "header-stories";
        }
		// modalID and pageScroll stay null for every constant, and the seventh argument is always
		// null.
		return new MenuItem(this, isDisplay, targetURL, modalID, newTab, pageScroll, null, iconName);
	}

    @Override
    public String uiText() {
        return uiText;
    }

    @Override
    public boolean isModal() {
        return isModal;
    }

    /**
     * toString returns the display text, so name() is needed for the constant identifier.
     */
    @Override
    public String toString() {
        return uiText;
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
        return false;
    }

    @Override
    public boolean coolToolImages() {
        return false;
    }
}
