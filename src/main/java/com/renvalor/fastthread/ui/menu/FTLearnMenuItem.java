/*
 * Defines the learn menu entries and builds MenuItem objects from them for a request. buildMenu
 * calls build on each constant in declaration order and keeps only items whose display flag is
 * set. Every entry except Training is always displayed; Training is shown only when the static
 * FTMenuItemType.IS_ENTERPRISED_HOSTED flag is false. FAQ points to an anchor on the index page in
 * the same tab, while the other shown entries open in a new tab.
 */
package com.renvalor.fastthread.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum FTLearnMenuItem implements MenuItemType {
	/**
	 * Only Blog and FAQ carry a menu id; the others get an empty one from the single-argument
	 * constructor.
	 */
	Blog("Blogs", Boolean.FALSE, "blog"),
	WEBINARS("Webinars"),
	Training("Training"),
	Video("Videos"),
	Documentation("Documentation"),
	FAQ("FAQ", Boolean.FALSE, "FAQ"),
	;
    private String uiText;
    private Boolean isModal;
    private String menuId;

	private FTLearnMenuItem(String uiText) {
		this(uiText, Boolean.FALSE, "");
	}

	private FTLearnMenuItem(String uiText, Boolean isModal, String menuId) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;
	}

	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		// Sized to the number of constants, the largest size the result can reach.
		List<MenuItem> result = new ArrayList<>(FTLearnMenuItem.values().length);
		for(FTLearnMenuItem ftLearnMenuItem : FTLearnMenuItem.values()) {
			MenuItem menuItem = ftLearnMenuItem.build(request);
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
			case Blog:
				isDisplay = Boolean.TRUE;
				targetURL = "https://blog.product.example";
				newTab = "target=\"_blank\"";
				iconName = "header-blog";
				break;
			case WEBINARS:
				isDisplay = Boolean.TRUE;
				targetURL = "https://blog.vendor.example/webinar-archives/";
				newTab = "target=\"_blank\"";
				iconName = "header-webinars";
				break;
			case Video:
				isDisplay = Boolean.TRUE;
				targetURL = "https://www.youtube.com/channel/CHANNEL_ID";
				newTab = "target=\"_blank\"";
				iconName = "header-videos";
				break;
			case Documentation:
				isDisplay = Boolean.TRUE;
				targetURL = "https://docs.vendor.example/";
				newTab = "target=\"_blank\"";
				iconName = "header-docs";
				break;
			// FAQ leaves newTab empty, so its relative anchor link opens in the current tab.
			case FAQ:
				isDisplay = Boolean.TRUE;
				targetURL = "./index.jsp#section-faq";
				iconName = "header-faq";
				break;
			case Training:
				// Reads a static flag instead of the per-request AppOffering check used by the
				// customer menu; when it is true, Training stays hidden with a null target.
				if(!FTMenuItemType.IS_ENTERPRISED_HOSTED) {
					isDisplay = Boolean.TRUE;
					targetURL = "https://vendor.example/java-performance-training";
					newTab = "target=\"_blank\"";
					iconName = "header-training";
				}
				break;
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

	/**
	 * None of these entries is a profile menu, widget or image item.
	 */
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
