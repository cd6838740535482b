/*
 * Builds the top navigation menu for a request: buildMenu calls build on every constant in
 * declaration order and keeps the ones whose display flag is set. build decides visibility from
 * the session "user" attribute, the servlet path, academy-page detection and edition flags that
 * are read once at class load. It attaches submenus from YCCoolToolsMenuItem, YCResourcesMenuItem
 * and YCMyProfileMenuItem. Static helpers answer page-level questions: which avatar icon to use,
 * whether right-side items show, whether the header is hidden on checkout, and the enterprise
 * version label, which is read from a file once and cached in static fields.
 */
package com.renvalor.ycrash.ui.menu;

import com.renvalor.academy.util.AcademyUtil;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.TextUtil;
import com.websina.license.LicenseManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * YCMenuItemType contains menuItems for yCrash
 * 
 * 
 */
public enum YCMenuItemType implements MenuItemType {
	/**
	 * SIGNIN is the only modal constant. Only USERAVATAR is a profile menu, and CLOSESESSION gets
	 * an empty menuId. build has no case for HOME, BLOG or SIGNIN, so they fall to default and are
	 * never displayed.
	 */
	DASHBOARD("Dashboard", Boolean.FALSE, "dashboard"),
	HOME("Home", Boolean.FALSE, "academyhome"),
	COOLTOOLS("Cool Tools", Boolean.FALSE, "cooltools"),
	LEARN("Learn", Boolean.FALSE, "learn",Boolean.FALSE), 
	MYCOURSE("My Course", Boolean.FALSE, "mycourse"),
	TRAINING("Training", Boolean.FALSE, "training"),
	BLOG("Blog", Boolean.FALSE, "blog"),
	PRICING("Pricing", Boolean.FALSE, "pricing"),
	SIGNIN("Sign In", Boolean.TRUE, ""),
	BUYCOURSE("Start Course", Boolean.FALSE, "buycourse"),
	USERAVATAR("My Account", Boolean.FALSE, "dropdown",Boolean.TRUE),
	CLOSESESSION("Close Session");

	private String uiText;
	private Boolean isModal;
	private String menuId;
	private Boolean profileMenu;
	private static final Logger s_logger = LogManager.getLogger(YCMenuItemType.class);

	public static final String TOP_ANALYZER_USER_AVATAR = "ycrash-top-icon-profile.svg";
	public static final String YCRASH_USER_AVATAR = "icon-profile.svg";
	/**
	 * These flags are evaluated once when the enum class initializes. showAppVersion, by contrast,
	 * calls AppOffering.isEnterprise on every call.
	 */
	public static final boolean IS_ENTERPRISE = AppOffering.isEnterprise();
	public static final boolean IS_DASHBOARD_INSTANCE = CloudUtil.isDashboardInstance();
	public static final boolean IS_FREE = AppOffering.isFree();
	/**
	 * Cache for readAppVersionFromFile: once isIntComplete is true, app_version is returned and
	 * the file is not read again.
	 */
	public static Boolean isIntComplete = false;
	public static String app_version;
	YCMenuItemType(String uiText) {
		this(uiText, Boolean.FALSE, "");
	}

	YCMenuItemType(String uiText, Boolean isModal, String menuId) {
		this(uiText, isModal, menuId, Boolean.FALSE);
	}
	YCMenuItemType(String uiText, Boolean isModal, String menuId,
			Boolean profileMenu) {
		this.uiText = uiText;
		this.isModal = isModal;
		this.menuId = menuId;
		this.profileMenu = profileMenu;
	}

	public static List<MenuItem> buildMenu(HttpServletRequest request) {
		List<MenuItem> result = new ArrayList<MenuItem>(
				YCMenuItemType.values().length);
		for (YCMenuItemType ycMenuItem : YCMenuItemType.values()) {
			MenuItem menuItem = ycMenuItem.build(request);
			if (menuItem.display()) {
				result.add(menuItem);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns an HTML fragment with non-breaking-space separators for enterprise editions, and an
	 * empty string otherwise.
	 */
	public static String showAppVersion() {
		if(AppOffering.isEnterprise()) {
			return "&nbsp;|&nbsp;&nbsp;<span>yCrash Version:"+readAppVersionFromFile()+"</span>";
		}
		return "";
	}
	
	private static String readAppVersionFromFile() {
		try {
			if(isIntComplete)
				return app_version;
			// Takes the segment after the first colon, so "name:value" gives "value" and "a:b:c"
			// gives "b". Text with no colon makes index 1 throw, and the catch then stores "n/a".
			String appVersion = FileUtil.loadVersionFile().split(":")[1];
			app_version = appVersion;
		    return app_version;
		} catch(Exception e) {
			s_logger.error("Failed to read AppVersion from file");
			app_version = "n/a";
			return app_version;
		} finally {
			// The finally block marks the cache complete even when the read fails, so "n/a" is
			// kept and the file is not read again.
			isIntComplete = true;
		}
	}
	
	/**
	 * Falls back to the default avatar if isTopAnalyzer throws, for example when the request URI
	 * cannot be read.
	 */
	public static String isUserAvatarFromTopAnalyzer(HttpServletRequest request) {
		try {
			return isTopAnalyzer(request) ? TOP_ANALYZER_USER_AVATAR : YCRASH_USER_AVATAR;
		} catch (Exception e) {
			s_logger.error("Failed in isUserAvatarFromTopAnalyzer: "+ExceptionUtil.getDetails(e));
		}
		return YCRASH_USER_AVATAR;
	}
	
	/**
	 * Order of checks: enterprise is always TRUE. Otherwise a dashboard instance shows the items
	 * only when a user is in the session. Otherwise they show when no license file is found. Every
	 * other path, or an exception, yields FALSE.
	 */
	public static Boolean isRightSideMenuItem(HttpServletRequest request) {
		try {
			if(IS_ENTERPRISE) {
				return Boolean.TRUE;
			}
			else if(IS_DASHBOARD_INSTANCE) {
				 return Boolean.valueOf(request.getSession().getAttribute("user") != null);
			}
			else if(!LicenseManager.getInstance().isLicenseFileFound())	{
				return Boolean.TRUE;
			}
		}catch(Exception e) {
			s_logger.error("rightSideMenuItemsInTopAnalyzer : "+ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public static Boolean shouldHideHeaderMenu(HttpServletRequest request) {
		// The header is hidden only for anonymous visitors on the checkout page; a logged-in user
		// on checkout still sees it.
		if(request.getServletPath().contains("/ac-checkout.jsp") && request.getSession().getAttribute("user") == null) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
  public static Boolean isTopAnalyzer(HttpServletRequest request) {
	  String requestURI = request.getRequestURI();
	  try {
		    // Matching is by substring on the request URI, so a URI containing any of these three
		    // page names counts, whatever the context path.
		    if(requestURI.contains("yc-top-analyzer.jsp") || requestURI.contains("yc-report-top-public.jsp") || requestURI.contains("yc-top-analyzer-internal.jsp"))
		    {
		    	return Boolean.TRUE;
		    }
	  } catch (Exception e) {
		  s_logger.error("Failed in isTopAnalyzer : "+ExceptionUtil.getDetails(e));
	  }
	  return Boolean.FALSE;
  }
	@Override
	public MenuItem build(HttpServletRequest request) {
		boolean isDisplay = Boolean.FALSE;
		String targetURL = null;
		List<MenuItem> subMenu = null;
		String newTab = "";
		String cssClass = "";
		// getSession() with no argument creates a session if none exists, so building the menu
		// always leaves the request with a session. DASHBOARD and PRICING use this variable; other
		// cases read the attribute again.
		User user = (User) request.getSession().getAttribute("user");
		switch (this) {
		case DASHBOARD:
			// Hidden on academy pages and for anonymous visitors on the free edition. For example,
			// a free-edition user who is logged in and off academy pages sees it.
			if (!((IS_FREE) && user == null) && !AppOffering.isAcademyAppPages(request)) {
				isDisplay = Boolean.TRUE;
				targetURL = TextUtil.getURLWithPrefix(request,"yc-dashboard-calendar.jsp");
			}
			break;
		case MYCOURSE:
			if(AppOffering.isAcademyAppPages(request) && AcademyUtil.isPaidUser(request) ) { 
				isDisplay = Boolean.TRUE;
				targetURL = "." + TextUtil.getURLWithPrefix(request, "/ac-course-java-performance.jsp");
			}
			break;		
		case COOLTOOLS:
			// The submenu is built even when this item stays hidden; visibility is decided only by
			// the condition above.
			if((AppOffering.isAcademyAppPages(request) && !request.getServletPath().contains("ac-checkout.jsp"))
					|| (IS_FREE && request.getSession().getAttribute("user") == null)){
				isDisplay = Boolean.TRUE;
			}			
			subMenu = YCCoolToolsMenuItem.buildMenu(request);
			break;	
		case LEARN:
			// Unlike COOLTOOLS, the resources submenu is built only when the item is displayed.
			if(!request.getServletPath().contains("/ac-checkout.jsp")) {
				isDisplay = Boolean.TRUE;
				subMenu = YCResourcesMenuItem.buildMenu(request);
			}
			break;
		case TRAINING:
			// The second test checks whether the servlet path is a substring of the fixed training
			// path, so an empty servlet path, or "/java", also passes on academy pages.
			if(!AppOffering.isAcademyAppPages(request) || "/java-performance-training".contains(request.getServletPath())) {
				isDisplay = Boolean.TRUE;
				targetURL = "https://ycrash.io/java-performance-training";
				newTab = "target=\"_blank\"";
			}
			break;
		case USERAVATAR:
			if (isUserLoggedIn(request)) {
				isDisplay = Boolean.TRUE;
				subMenu = YCMyProfileMenuItem.buildMenu(request);
			}
			break;
		case BUYCOURSE:
			// Offered only to logged-in, unpaid users on academy pages, and never on the checkout
			// page it links to.
			if (AppOffering.isAcademyAppPages(request) && (request.getSession().getAttribute("user") != null) && !request.getServletPath().contains("/ac-checkout.jsp") && !AcademyUtil.isPaidUser(request)) {
				isDisplay = Boolean.TRUE;
				targetURL = TextUtil.getURLWithPrefix(request, "ac-checkout.jsp");
				cssClass =  "class=\"btn-web btn-fill-primary\"";
			}
			break;		
		case PRICING:
			if(!AppOffering.isAcademyAppPages(request) && IS_FREE && user == null) {
				isDisplay = Boolean.TRUE;
				targetURL = TextUtil.getURLWithPrefix(request, "yc-pricing.jsp");
				newTab = "target=\"_blank\"";
			}		
			break;
		case CLOSESESSION:
			// Visibility is delegated, but the logout URL is built either way, with the p flag and
			// the Base64-encoded app identifier in the a parameter.
			isDisplay = AppOffering.displayCloseSessionInMenuItem(request);
			targetURL = TextUtil.getURLWithPrefix(request, "./logout")
							+ "?" + "p=ty" + "&" + "a" + "="
							+ CodecUtil.base64Encode(App.YC.toString());
			break;		
		default:
			break;
		}
		return new MenuItem(this, isDisplay, targetURL, subMenu, newTab, cssClass);
	}
	/**
	 * Returns true when the session holds a "user" attribute. An exception from the session lookup
	 * yields false instead of propagating. YCMyProfileMenuItem's Logout entry relies on this.
	 */
	public static boolean isUserLoggedIn(HttpServletRequest request){
		try {
			if(request.getSession().getAttribute("user") != null ||
				request.getSession().getAttribute("user") != null ){
				return Boolean.TRUE;
			} 
			return Boolean.FALSE;
		} catch(Exception e) {
			return Boolean.FALSE;
		}
	}
	@Override
	public String uiText() {
		return uiText;
	}

	@Override
	public String menuId() {
		return menuId;
	}

	@Override
	public boolean isModal() {
		return isModal;
	}

	@Override
	public boolean profileMenu() {
		return profileMenu;
	}

	public String toString() {
		return this.uiText;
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
