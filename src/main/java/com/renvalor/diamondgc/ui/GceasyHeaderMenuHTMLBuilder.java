/*
 * Renders the header navigation as a string of <li> elements from a list of MenuItem records. Each
 * top-level item takes one branch, checked in order: profile avatar dropdown, sign-in modal link,
 * dropdown submenu, or plain link; both dropdown kinds loop over subMenu() with their own rules
 * per child. Labels go through ContentProvider, except the dropdown heading and widget entries,
 * which are appended as given. The request only supplies the URL prefix for image and sprite
 * paths.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.entity.MenuItem;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.util.TextUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class GceasyHeaderMenuHTMLBuilder {
	
	private static final String CLASS_MENU_FONT = "menu-font";
	private static final String CLASS_MENU_B_B = "menu-b-b";

	private static final String CLASS_DD_MENU = "ddmenu";
	private static final String CLASS_DROPDOWN_MENU = "dropdown-menu";
	/**
	 * The profile dropdown starts with the display-none class, so it renders hidden.
	 */
	private static final String CLASS_DROPDOWN_CONTENT = "dropdown-content display-none overflow-h";
	private static final String CLASS_DROPDOWN = "dropdown menu-font";
	
	private static final String CLASS_BTN_PROFILE = "btn-profile";
	private static final String ATTR_DATA_TOGGLE_MODAL = "data-toggle=\"modal\"";
    /**
     * The ATTR_ constants are raw attribute text spliced verbatim into an opening <a> tag.
     */
    private static final String ATTR_SIGNIN_MODAL = "data-target=\"#signin_modal\" id=\"gc_signin\" onclick=\"signInClicked()\"";
	private static final String ATTR_ALERT_SETTINGS_MODAL = "data-target=\"#alert_settings_modal\" id=\"alert_settings\"";
	private static final String ICON_PROFILE = "assets/yc-images/gc-icon-profile.svg";
	
	/**
	 * Completed with a submenu's menuId to pick one sprite symbol; menuId "heap" gives
	 * "...svg-sprite.svg#svg-icon-heap".
	 */
	private static final String ICON_SPRITE_PATH = "assets/yc-website-new/images/svg-sprite.svg#svg-icon-";

	public static String buildMenuHtml(HttpServletRequest request, List<MenuItem> menuItems, ContentProvider cpp) {

		StringBuilder html = new StringBuilder();

		// menuItems must be non-null, and an empty list yields an empty string.
		for (MenuItem menuItem : menuItems) {
			if (menuItem.profileMenu()) {

				// Both element ids are derived from menuId: menuId "m" gives li id "museravatar"
				// and ul id "mdrop-ycrash".
				html.append("<li id=\"").append(menuItem.menuId()).append("useravatar\" ")
						.append("class=\"").append(CLASS_DD_MENU).append("\" style=\"padding: 15px;\">")

						.append("<button class=\"").append(CLASS_BTN_PROFILE).append("\">")
						.append("<picture>")
						.append("<img src=\"").append(TextUtil.getUrlPrefix(request)).append(ICON_PROFILE)
								.append("\" alt=\"Profile Image\">")
						.append("</picture>")
						.append("</button>");

				html.append("<ul class=\"").append(CLASS_DROPDOWN_CONTENT).append("\" id=\"")
						.append(menuItem.menuId()).append("drop-ycrash\" style=\"left: -19px;\">");

				for (MenuItem subMenuItem : menuItem.subMenu()) {
					html.append("<li><a class=\"").append(subMenuItem.menuId()).append("\" ");
					// href is omitted when targetURL is empty; targetURL must not be null, since
					// isEmpty is called on it.
					if (!subMenuItem.targetURL().isEmpty()) {
						html.append("href='").append(subMenuItem.targetURL()).append("' ");
					}
					// newTab() is inserted raw into the tag, so it must be valid attribute text or
					// empty.
					html.append(subMenuItem.newTab()).append(">").append(cpp.getContent(subMenuItem.uiText())).append("</a></li>");
				}

				html.append("</ul></li>");
			} else if (menuItem.isModal()) {
                            
                            // Every top-level modal item opens the sign-in modal; only its href
                            // and label come from the item.
                            html.append("<li><a href=\"").append(menuItem.targetURL()).append("\" ")
                                    .append("class=\"").append(CLASS_MENU_FONT).append("\" ")
                                    .append(ATTR_DATA_TOGGLE_MODAL).append(" ").append(ATTR_SIGNIN_MODAL).append(">")
                                    .append(cpp.getContent(menuItem.uiText())).append("</a></li>");
                         
                        } else if (menuItem.isSubMenu()) {
				html.append("<li class=\"").append(CLASS_DROPDOWN).append("\" style=\"margin-top:13.7px;\">")

						.append("<span class=\"dropdown-toggle\" data-toggle=\"dropdown\" role=\"button\" aria-expanded=\"false\">")
						.append(menuItem.uiText()).append(" <i class=\"fa fa-angle-down\"></i></span>")

						.append("<ul class=\"").append(CLASS_DROPDOWN_MENU).append("\" role=\"menu\">");

				for (MenuItem subMenuItem : menuItem.subMenu()) {
					// widget() is checked before isModal(), so a child that is both is rendered as
					// an icon link.
					if (subMenuItem.widget()) {
						html.append("<li><a href=\"").append(subMenuItem.targetURL()).append("\" ")
								.append(subMenuItem.newTab()).append(">")
								.append("<span class=\"icon-container\">")
								.append("<svg width=\"25\" height=\"25\" class=\"shown\">")
								.append("<use href=\"").append(TextUtil.getUrlPrefix(request)).append(ICON_SPRITE_PATH)
										.append(subMenuItem.menuId()).append("\"></use>")
								.append("</svg>")
								.append("</span> &nbsp;")
								.append(subMenuItem.uiText()).append("</a></li>");
					} else if (subMenuItem.isModal()) {
						// Modal children always open the alert settings modal and ignore newTab().
						html.append("<li class=\"").append(CLASS_MENU_B_B).append("\"><a href=\"")
								.append(subMenuItem.targetURL()).append("\" ")
								.append(ATTR_DATA_TOGGLE_MODAL).append(" ").append(ATTR_ALERT_SETTINGS_MODAL).append(">")
								.append(cpp.getContent(subMenuItem.uiText())).append("</a></li>");
					} else {
						html.append("<li class=\"").append(CLASS_MENU_B_B).append("\"><a href=\"")
							.append(subMenuItem.targetURL()).append("\" ").append(subMenuItem.newTab()).append(">")
							.append(cpp.getContent(subMenuItem.uiText())).append("</a></li>");
					}
				}

				html.append("</ul></li>");
			} else {
				// A plain link uses menuId as its li id and opens in a new tab only through
				// newTab().
				html.append("<li id=\"").append(menuItem.menuId()).append("\">")
						.append("<a href=\"").append(menuItem.targetURL()).append("\" ")
						.append("class=\"").append(CLASS_MENU_FONT).append("\" ")
						.append(menuItem.newTab()).append(">").append(cpp.getContent(menuItem.uiText())).append("</a></li>");
			}
		}

		return html.toString();
	}
}
