/*
 * Builds the app's top navigation menu as an enum whose constants each decide, per HTTP request,
 * whether they are shown and where they link. buildMenu walks the constants in declaration order,
 * calls build on each and keeps only displayed items, so constant order is menu order. Visibility
 * depends on deployment flags read once at class load from AppOffering and CloudUtil, and on
 * whether the session holds a "user" attribute. menuItemType chooses between this menu and
 * YCMenuItemType's menu. The static logo methods compute a header and a footer HTML snippet once
 * and then serve the cached value.
 */
package com.renvalor.fastthread.ui.menu;

import com.renvalor.diamondgc.ui.GCHomePageBuilder;
import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.ui.menu.YCMenuItemType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum FTMenuItemType implements MenuItemType {
    Dashboard("Dashboard", false, "dashboard"),
    Home("Home", false, "home"),
    Pricing("Pricing", false, "pricing"),
    Learn("Learn", false, "learn-dropdown"),
    Customer("Customer", false, "customer-dropdown"),
    UserAvatar("My Account", false, "dropdown"),
    Training("Training", false, "training"),
    Tools("Tools", false, "tool"),
    SignIn("Sign In", true, ""),
    CloseSession("Close Session", false, "home"),
    ;

    /**
     * uiText is both the menu label and the toString value; isModal is true only for SignIn here;
     * menuId is a fixed key per constant, empty for SignIn.
     */
    private String uiText;
    private Boolean isModal;
    private String menuId;

    /**
     * Shorthand for a non-modal item with an empty menuId.
     */
    FTMenuItemType(String uiText) {
        this(uiText, false, "");
    }

    FTMenuItemType(String uiText, Boolean isModal, String menuId) {
        this.uiText = uiText;
        this.isModal = isModal;
        this.menuId = menuId;
    }

    /**
     * Example: an anonymous visitor on a free deployment that is not enterprise, enterprise
     * hosted, dashboard or Chinese gets Pricing, Learn and Customer, plus SignIn, Tools and
     * CloseSession if AppOffering allows them; Dashboard, UserAvatar, Home and Training are
     * dropped.
     */
    public static List<MenuItem> buildMenu(HttpServletRequest request) {
        List<MenuItem> result = new ArrayList<>(FTMenuItemType.values().length);
        for (FTMenuItemType ftMenuItem : FTMenuItemType.values()) {
            MenuItem menuItem = ftMenuItem.build(request);
            if (menuItem.display()) {
                result.add(menuItem);
            }
        }
        return result;
    }

    /**
     * True when the deployment is enterprise or a dashboard instance, or a user is signed in;
     * these checks call AppOffering and CloudUtil live rather than using the cached flags, and any
     * exception is logged and yields false.
     */
    public static Boolean isRightSideMenuItem(HttpServletRequest request){
        try {
            if (AppOffering.isEnterprise() || CloudUtil.isDashboardInstance() || request.getSession().getAttribute("user") != null){
                return  true;
            }
        }catch (Exception e){
            s_logger.error("failed in isRightSideMenuItem():"+ExceptionUtil.getBriefDetails(e));
        }
        return false;
    }

    public MenuItem build(HttpServletRequest request) {
        boolean isDisplay = false;
        String targetURL = null;
        List<MenuItem> subMenu = null;
        String newTab="";

        // Each case sets isDisplay and usually targetURL; URLs and submenus are built even for
        // hidden items, and Learn and Customer are always shown with submenus from their own menu
        // classes.
        switch (this) {
            case Pricing:
                // Pricing shows only on a free offering that is also not enterprise, not
                // enterprise hosted, not a dashboard instance and not Chinese.
                if (IS_FREE) {
                    if (!(IS_ENTERPRISED_HOSTED || IS_ENTERPRISE  || ChinaUtil.isChinese() || IS_DASHBOARD_INSTANCE)) {
                        isDisplay = true;
                    }
                }
                targetURL = TextUtil.getURLWithPrefix(request, App.FAST_THREAD.pricingPage());
                // Raw HTML attribute text handed to MenuItem so the link opens in a new tab; other
                // items pass an empty string.
                newTab="target=\"_blank\"";
                break;
            case Learn:
                isDisplay = true;
                subMenu = FTLearnMenuItem.buildMenu(request );
                break;
            case Customer:
                isDisplay = true;
                subMenu = FTCustomerMenuItem.buildMenu(request);
                break;
            case SignIn:
                // Signed-in users never see Sign In, except on a dashboard instance, where
                // AppOffering decides even for signed-in users.
                if (request.getSession().getAttribute("user") != null && !IS_DASHBOARD_INSTANCE){
                    isDisplay = false;
                }else {
                    isDisplay = AppOffering.displaySignInMenuItem(request);
                }
                targetURL=TextUtil.getURLWithPrefix(request, App.FAST_THREAD.signInModal());
                break;
            case Dashboard:
                // Dashboard needs a signed-in user and is hidden on enterprise hosted and
                // dashboard instances.
                if(!IS_ENTERPRISED_HOSTED && request.getSession().getAttribute("user") != null && !IS_DASHBOARD_INSTANCE){
                    isDisplay = true;
                }else{
                    isDisplay = false;
                }
                targetURL=TextUtil.getURLWithPrefix(request, App.FAST_THREAD.dashboardPage());
                break;
            case Home:
                // Outside enterprise hosted, Home stays hidden and its targetURL stays null.
                if (IS_ENTERPRISED_HOSTED) {
                    isDisplay = true;
                    targetURL=TextUtil.getURLWithPrefix(request, App.FAST_THREAD.indexPage());
                }
                break;
            case Training:
                if(IS_ENTERPRISED_HOSTED){
                    isDisplay=true;
                    targetURL= "https://training.example/java-performance-training";
                    newTab="target=\"_blank\"";
                }
                break;
            case Tools:
                // For a signed-in user on a non-dashboard instance Tools stays hidden without
                // consulting AppOffering.
                if(request.getSession().getAttribute("user") == null || IS_DASHBOARD_INSTANCE){
                    isDisplay=AppOffering.displayToolsMenuItem(request);
                }
                targetURL=GCHomePageBuilder.toolMenuURL(request);
                break;
            case UserAvatar:
                if (request.getSession().getAttribute("user") != null && !IS_DASHBOARD_INSTANCE){
                    isDisplay = true;
                }
                // The avatar submenu is built even when the avatar itself is hidden.
                subMenu = FTUserAvatarMenuItem.buildMenu(request);
                break;
            case CloseSession:
                if (request.getSession().getAttribute("user") != null && !IS_DASHBOARD_INSTANCE){
                    isDisplay = false;
                }else {
                    isDisplay = AppOffering.displayCloseSessionInMenuItem(request);
                }
                // The logout link carries a fixed p=ty and, as a, the base64 encoding of
                // App.FAST_THREAD's string form.
                targetURL = TextUtil.getURLWithPrefix(request, "./logout") + "?"
                        + "p=ty"
                        + "&" + "a" + "=" + CodecUtil.base64Encode(App.FAST_THREAD.toString());
                break;
        }
        return new MenuItem(this, isDisplay, targetURL, subMenu, newTab,null,null);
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

    public boolean profileMenu(){
        return false;
    }
    public boolean widget(){
        return false;
    }
    public boolean coolToolImages(){ return false;}

    private static final Logger s_logger=LogManager.getLogger(FTMenuItemType.class);

    /**
     * Evaluated once at class initialisation, so build and menuItemType never see later changes to
     * AppOffering or CloudUtil state.
     */
    public static final boolean IS_ENTERPRISED_HOSTED= AppOffering.isEnterpriseHosted();

    public static final boolean IS_ENTERPRISE = AppOffering.isEnterprise();
    public static final boolean IS_DASHBOARD_INSTANCE= CloudUtil.isDashboardInstance();
    public static final boolean IS_RECEIVER_INSTANCE= CloudUtil.isReceiverInstance();
    public static final boolean IS_FREE = AppOffering.isFree();

    /**
     * Lazy caches for the two logo methods; each Boolean flag becomes true after the first call to
     * its method.
     */
    public static String appLogoHTML = "";
    public static Boolean isApplogCached = false;
    public static String appLogoHTMLFooter = "";
    public static Boolean isAppleLogoFooterCached = false;

    /**
     * Returns the custom logo div on enterprise hosted deployments and an empty string otherwise,
     * computed on the first call only.
     */
    public static String displayAppleLogoHeader() {
        if (isApplogCached) {
            return appLogoHTML;
        }
        try {
            if (IS_ENTERPRISED_HOSTED) {
                appLogoHTML = "<div class=\"custom-logo\"><img src='assets/owner/customer.png' alt=\"customer Logo\"></div>";
            }
        } catch(Exception e) {
            appLogoHTML = "";
            s_logger.error("Failed to build the customer logo : " + ExceptionUtil.getBriefDetails(e));
        } finally {
            // Set in finally, so even after a failure the (then empty) snippet is cached and never
            // rebuilt.
            isApplogCached = true;
        }

        return appLogoHTML;
    }

    /**
     * Same caching as the header method, but wraps the logo in a span for the footer.
     */
    public static String displayAppleLogoFooter() {
        if (isAppleLogoFooterCached) {
            return appLogoHTMLFooter;
        }
        try {
            if (IS_ENTERPRISED_HOSTED) {
                appLogoHTMLFooter = "<span class=\"custom-logo\"><img src='assets/owner/customer.png' alt=\"customer Logo\"></span>";
            }
        } catch(Exception e) {
            appLogoHTMLFooter = "";
            s_logger.error("Failed to build the customer logo Footer : " + ExceptionUtil.getBriefDetails(e));
        } finally {
            isAppleLogoFooterCached = true;
        }

        return appLogoHTMLFooter;
    }

    /**
     * Enterprise hosted gets this enum's menu; enterprise, dashboard and receiver instances get
     * YCMenuItemType's menu; anything else, or an exception while building, falls back to this
     * enum's menu.
     */
    public static List<MenuItem> menuItemType(HttpServletRequest request) {
        try {
            if (IS_ENTERPRISED_HOSTED) {
                return buildMenu(request);
            } else if (IS_ENTERPRISE || IS_DASHBOARD_INSTANCE || IS_RECEIVER_INSTANCE) {
                return YCMenuItemType.buildMenu(request);
            }
        } catch (Exception e) {
            s_logger.error("Failed to build the menu :" + ExceptionUtil.getBriefDetails(e));
        }
        // This fallback call sits outside the try, so an exception it throws reaches the caller.
        return buildMenu(request);
    }

    /**
     * Enterprise hosted is checked first, so it hides the link even though it may also count as
     * enterprise; a dashboard instance shows it only to a signed-in user.
     */
    public static Boolean isAgentLinkDisplay(HttpServletRequest request) {
        try {
            if (AppOffering.isEnterpriseHosted()) {
                return false;
            } else if (AppOffering.isEnterprise()) {
                return true;
            } else if (CloudUtil.isDashboardInstance() && request.getSession().getAttribute("user") != null) {
                return true;
            }
        } catch (Exception e) {
            s_logger.error("Failed in isAgentLinkDisplay" + ExceptionUtil.getBriefDetails(e));
        }
        return false;
    }

    /**
     * Enterprise hosted always hides the section; a null isUserSignedIn fails on unboxing, and the
     * catch turns that into false.
     */
    public static Boolean isPatternSectionDisplay(Boolean isUserSignedIn){
        try {
            if(AppOffering.isEnterpriseHosted()){
                return false;
            } else if(AppOffering.isEnterprise() || isUserSignedIn){
                return true;
            }

        }catch (Exception e){
            s_logger.error("Failed in is isPatternSectionDisplay:"+ExceptionUtil.getBriefDetails(e));
        }
        return false;
    }
}
