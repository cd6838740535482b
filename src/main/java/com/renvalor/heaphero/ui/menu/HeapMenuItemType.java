/*
 * Builds the HeapHero top navigation menu. Each constant describes one entry, and build turns it
 * into a MenuItem for the current request. buildMenu collects the entries whose display flag is
 * set, in declaration order. getHeapHeroMenuItems chooses between this menu and the yCrash menu
 * depending on the deployment. The Learn entry carries a sub-menu from HeapMenuLearnItemType
 * instead of a target URL.
 */
package com.renvalor.heaphero.ui.menu;

import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.ui.menu.YCMenuItemType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum HeapMenuItemType implements MenuItemType {

	Home ("Home"),
	Tools ("Tools"),
	Pricing("Pricing"),
	Features ("Features"),
	Learn("Learn", Boolean.FALSE,"learn-dropdown"),
	UserReviews("User Reviews"),
	WhyUs("Why Us?"),
	
	CloseSession("Close Session")
	;
	
	private String uiText;
	private Boolean isModal;
	private String menuId;
	
	/**
	 * Single-argument entries are non-modal and have an empty menuId; only Learn passes its own
	 * id, learn-dropdown.
	 */
	HeapMenuItemType(String uiText){
		this(uiText,Boolean.FALSE,"");
	}
	
	HeapMenuItemType(String uiText, Boolean isModal,String menuId){
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;	
	}
	
	public static List<MenuItem> buildMenu(HttpServletRequest request){
		List<MenuItem> result = new ArrayList<>(values().length);
		boolean display = Boolean.FALSE;
		// values() follows declaration order, so reordering the constants reorders the menu;
		// entries whose display flag is false are left out.
		for (HeapMenuItemType heapMenuItem : values()){
			MenuItem menuItem = heapMenuItem.build(request);
			display = menuItem.display();
			if(display)
				result.add(menuItem);
		}
		return result;
	}
	
	/**
	 * this method builds the heap menu item
	 * @param request Servlet Request
	 * @return Menu Item
	 */
	public MenuItem build(HttpServletRequest request){
		boolean isDisplay = Boolean.FALSE;
		String targetURL = null;
		List<MenuItem> subMenu = null;
		String newTab="";

		// Features and UserReviews have no case and reach default, so they keep isDisplay false
		// and buildMenu drops them.
		switch (this) {
			
		case Home:
			isDisplay = Boolean.TRUE;
			targetURL = TextUtil.getURLWithPrefix(request, "heap-index.jsp")+"#header";
			break;
		case Learn:
			isDisplay = Boolean.TRUE;
			subMenu = HeapMenuLearnItemType.buildMenu(request);
			break;
		case Tools:
			isDisplay = AppOffering.displayToolsMenuItem(request);
			targetURL = GCHomePageBuilder.toolMenuURL(request);
			break;
		case WhyUs:
			isDisplay = Boolean.TRUE;
			targetURL = TextUtil.getURLWithPrefix(request, "heap-index.jsp")+"#whyus";
			break;
		case CloseSession:
			isDisplay = AppOffering.displayCloseSessionInMenuItem(request);
			// The logout URL gets two query parameters: p=ty, and a set to the Base64 encoding of
			// App.HEAP_HERO.toString().
			targetURL = TextUtil.getURLWithPrefix(request, "./logout")
			+ "?" + "p=ty" +
			"&" + "a" + "=" + CodecUtil.base64Encode(App.HEAP_HERO.toString());
			break;
		case Pricing:
			// Pricing visibility reuses the user-review check, and its link opens in a new browser
			// tab through the target attribute.
			isDisplay = AppOffering.displayUserReviewMenuItem(request);
			targetURL = TextUtil.getURLWithPrefix(request, "heap-pricing.jsp");
			newTab = "target=\"_blank\"";
		default:
			break;

		}
		return new MenuItem(this, isDisplay, targetURL, subMenu, newTab, null);
	}
	
	/**
	 * this method returns the yCrash menu for enterprise, dashboard and receiver instances,
	 * otherwise the heap menu
	 * @param request Servlet Request
	 * @return Menu Items
	 */		
	
	public static List<MenuItem> getHeapHeroMenuItems(HttpServletRequest request){
		
		if(AppOffering.isEnterprise() || CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()){
			return YCMenuItemType.buildMenu(request);
		}else{
			return buildMenu(request);
		}
	}
	

	public String uiText() {
		return uiText;
	}
	public String menuId() {
		return menuId;
	}
	public boolean isModal() {
		return isModal;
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
}
