/*
 * Builds the Learn drop-down entries of a menu. Every case marks its item as displayed, so
 * buildMenu returns all six constants in declaration order: Blogs, Webinars, Training, Videos,
 * Documentation, FAQ. Most links are fixed external addresses that open in a new tab. The blog
 * link comes from ChinaUtil. FAQ points to an anchor on the application's own index page, built
 * with the request's URL prefix.
 */
package com.renvalor.diamondgc.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.App;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum GCLearnMenuItem implements MenuItemType {

	Blog("Blogs", Boolean.FALSE, "blog"),
	WEBINARS("Webinars"),
	Training("Training"),
	Video("Videos"),
	Documentation("Documentation"),
	FAQ("FAQ", Boolean.FALSE, "FAQ");
	
	private String uiText;
	private Boolean isModal;
	private String menuId;
	
	/**
	 * A constant given only a label gets a non-modal item with an empty menu id.
	 */
	private GCLearnMenuItem(String uiText) {
		this(uiText, Boolean.FALSE, "");
	}

	private GCLearnMenuItem(String uiText, Boolean isModal, String menuId) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;
	}
	
	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		// The capacity is the constant count, because at most one item per constant can be added.
		List<MenuItem> result = new ArrayList<MenuItem>(GCLearnMenuItem.values().length);
		for(GCLearnMenuItem gcLearnMenuItem : GCLearnMenuItem.values()) {
			MenuItem menuItem = gcLearnMenuItem.build(request);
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
		// The case order here does not matter; menu order comes from the order in which the
		// constants are declared.
		switch (this) {
		case Blog:
			isDisplay = Boolean.TRUE;
			targetURL = ChinaUtil.getBlogLink();
			newTab = "target=\"_blank\"";
			break;
		case Training:
			isDisplay = Boolean.TRUE;
			targetURL = "https://product-two.example/java-performance-training";
			newTab = "target=\"_blank\"";
			break;
		case Video:
			isDisplay = Boolean.TRUE;
			targetURL = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
			newTab = "target=\"_blank\"";
			break;
		case Documentation:
			isDisplay = Boolean.TRUE;
			targetURL = "https://docs.product-two.example/";
			newTab = "target=\"_blank\"";
			break;
		case FAQ:
			isDisplay = Boolean.TRUE;
			// FAQ leaves newTab empty, so no target attribute is emitted and the index page's #faq
			// anchor opens in the current window.
			targetURL = TextUtil.getURLWithPrefix(request, App.GC_EASY.indexPage())+"#faq";
			break;
		case WEBINARS:
			isDisplay = Boolean.TRUE;
			targetURL = "https://blog.product-two.example/webinar-archives/";
			newTab = "target=\"_blank\"";
			break;
		// No current constant reaches this branch; a new constant without a case would be hidden
		// and so left out of the menu.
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
