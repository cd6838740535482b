/*
 * Picks the target URL for each "learn more" link shown in the UI. Enterprise offerings always get
 * the app's local index page, resolved against the request's URL prefix. Otherwise, the public
 * site constant is returned unless this is a dashboard instance. Any exception along the way falls
 * back to the public constant, so a link is always returned.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.TextUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class LearnMoreHyperlinks {

  public static final String FASTTHREAD = "https://fastthread.io/";
  public static final String GCEASY = "https://gceasy.io/";
  public static final String HEAPHERO = "https://heaphero.io/";
  public static final String YCRASH = "https://ycrash.io/";
  public static final String BUGGYAPP = "https://buggyapp.ycrash.io/";
  public static final String BUGGYAPP_INDEX_PAGE = "./bg-index.jsp";
  
  /**
   * The Gceasy, HeapHero and Ycrash getters follow the same three-way choice with their own App
   * value and constant.
   */
  public static String getFastThreadLink(HttpServletRequest request) {
    try {
      if (AppOffering.isEnterprise()) {
        return TextUtil.getURLWithPrefix(request, App.FAST_THREAD.indexPage());
      }
      Boolean userSigned = userSignedIn(request);
      // Both the enterprise branch and the final return build the same prefixed index page, so
      // only non-enterprise, non-dashboard requests get the public constant.
      if (userSigned == null || (!CloudUtil.isDashboardInstance())) {
        return FASTTHREAD;
      }
      return TextUtil.getURLWithPrefix(request, App.FAST_THREAD.indexPage());
    } catch (Exception e) {
      // Errors from the offering check, the session or the prefix builder all land here, so
      // callers never see an exception.
      return FASTTHREAD;
    }
  }

  /**
   * getSession() creates a session when the request has none. The result is true only when a
   * "user" attribute is present, and it is never null.
   */
  public static Boolean userSignedIn(HttpServletRequest request) {
    HttpSession session = request.getSession();
		User userSigned = (User) session.getAttribute("user");
		return userSigned != null;
	}

  public static String getHeapHeroLink(HttpServletRequest request) {
		try {
			if (AppOffering.isEnterprise()) {
				return TextUtil.getURLWithPrefix(request, App.HEAP_HERO.indexPage());
			}
			Boolean userSigned = userSignedIn(request);
			if (userSigned == null || (!CloudUtil.isDashboardInstance())) {
				return HEAPHERO;
			}
			return TextUtil.getURLWithPrefix(request, App.HEAP_HERO.indexPage());
		} catch (Exception e) {
			return HEAPHERO;
		}
	}

  public static String getGceasyLink(HttpServletRequest request) {
		try {
			if (AppOffering.isEnterprise()) {
				return TextUtil.getURLWithPrefix(request, App.GC_EASY.indexPage());
			}
			Boolean userSigned = userSignedIn(request);
			if (userSigned == null || (!CloudUtil.isDashboardInstance())) {
				return GCEASY;
			}
			return TextUtil.getURLWithPrefix(request, App.GC_EASY.indexPage());
		} catch (Exception e) {
			return GCEASY;
		}
	}

  public static String getYcrashLink(HttpServletRequest request) {
		try {
			if (AppOffering.isEnterprise()) {
				return TextUtil.getURLWithPrefix(request, App.YC.indexPage());
			}
			Boolean userSigned = userSignedIn(request);
			if (userSigned == null || (!CloudUtil.isDashboardInstance())) {
				return YCRASH;
			}
			return TextUtil.getURLWithPrefix(request, App.YC.indexPage());
		} catch (Exception e) {
			return YCRASH;
		}
	}

  /**
   * The in-app choice here is a relative page path rather than a prefixed URL, so it resolves
   * against the current page's location.
   */
  public static String getBuggyAppLink(HttpServletRequest request) {
		try {
			if (AppOffering.isEnterprise()) {
				return BUGGYAPP_INDEX_PAGE;
			}
			Boolean userSigned = userSignedIn(request);
			if (userSigned == null || (!CloudUtil.isDashboardInstance())) {
				return BUGGYAPP;
			}
			return BUGGYAPP_INDEX_PAGE;
		} catch (Exception e) {
			return BUGGYAPP;
		}
	}
}
