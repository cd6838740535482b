/*
 * Builds the HTML list items for a page header from a list of menu entries and returns them as one
 * string, with no enclosing list element. Each top-level entry takes exactly one of four shapes,
 * tested in order: profile dropdown, modal sign-in link, labeled dropdown, or plain link. Nested
 * entries are read only for the two dropdown shapes. Image and sprite URLs get a prefix from
 * TextUtil.getUrlPrefix for the current request.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.entity.MenuItem;
import com.renvalor.util.TextUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class FastThreadHeaderMenuHTMLBuilder {
    /**
     * Constants
     */
    public static final String CLASS_MENU_FONT = "menu-font";
    /**
     * Marks the outer li of both dropdown shapes, the profile one and the labeled one.
     */
    public static final String CLASS_DDMENU = "ddmenu";
    public static final String CLASS_DROPDOWN_CONTENT = "dropdown-content display-none overflow-h";
    /**
     * Same classes as CLASS_DROPDOWN_CONTENT plus one extra class, so the profile dropdown can be
     * styled apart from the labeled dropdown.
     */
    public static final String CLASS_PROFILE_DROPDOWN = "dropdown-content display-none overflow-h dropdown-content-ycrash";

    public static final String STYLE_PROFILE_MENU = "padding: 9px;color: #fff;margin-left:5px";
    public static final String STYLE_SUBMENU_MENU = "padding: 15px;color: #fff;";
    public static final String STYLE_SUBMENU_DROPDOWN = "left: -19px;";
    public static final String PROFILE_IMG_PATH = "assets/yc-images/thread-icon-profile.svg";
    public static final String SPRITE_PATH = "assets/yc-website-new/images/svg-sprite.svg#svg-icon-";

    /**
     * Flags are tested in a fixed order, so an entry with several flags set renders only as the
     * first matching shape; for example, profileMenu wins over isModal. An empty list returns an
     * empty string. Menu ids, URLs and texts are appended as given, with no escaping.
     */
    public static String renderMenu(List<MenuItem> FastThreadMenuItems, HttpServletRequest request) {
        StringBuilder html = new StringBuilder();
        for (MenuItem menuItem : FastThreadMenuItems) {
            if (menuItem.profileMenu()) {
                // The li id and the inner ul id both start with menuId and add different fixed
                // suffixes, so one profile entry yields two distinct ids.
                html.append("<li id=\"").append(menuItem.menuId()).append("useravatar\"").append(" class=\"")
                        .append(CLASS_DDMENU).append("\"")
                        .append(" style=\"").append(STYLE_PROFILE_MENU).append("\">")
                        .append("<button class=\"btn-profile\">")
                        .append("<picture>")
                        .append("<img src=\"")
                        .append(TextUtil.getUrlPrefix(request)).append(PROFILE_IMG_PATH)
                        .append("\" alt=\"Profile Image\">")
                        .append("</picture>")
                        .append("</button>");
                html.append("<ul class=\"").append(CLASS_PROFILE_DROPDOWN).append("\"")
                        .append(" id=\"").append(menuItem.menuId()).append("drop-ycrash").append("\">");
                for (MenuItem subMenuItem : menuItem.subMenu()) {
                    html.append("<li>")
                            .append("<a class=\"").append(subMenuItem.menuId()).append("\"");
                    // An empty targetURL leaves the anchor without an href. targetURL must not be
                    // null, since isEmpty is called on it.
                    if (!subMenuItem.targetURL().isEmpty()) {
                        html.append(" href='").append(subMenuItem.targetURL()).append("'");
                    }
                    // newTab is written raw inside the tag, so it must hold whole attribute text
                    // or be empty.
                    html.append(" ").append(subMenuItem.newTab()).append(">")
                            .append(subMenuItem.uiText())
                            .append("</a>")
                            .append("</li>");
                }
                html.append("</ul></li>");
            } else if (menuItem.isModal()) {
                // The fixed id, modal data attributes and onclick handler tie this link to the
                // sign-in modal, whatever the entry's menuId is.
                html.append("<li>")
                        .append("<a href=\"").append(menuItem.targetURL()).append("\"")
                        .append(" class=\"").append(CLASS_MENU_FONT).append("\"")
                        .append(" data-toggle=\"modal\" data-target=\"#signin_modal\" id=\"ft_signin\"")
                        .append(" onclick=\"" + "signInClicked()" + "\">")
                        .append(menuItem.uiText())
                        .append("</a>")
                        .append("</li>");
            } else if (menuItem.isSubMenu()) {
                // The click handler sits on the li itself, so a click anywhere on the label
                // triggers it.
                html.append("<li id=\"").append(menuItem.menuId()).append("\"")
                        .append(" class=\"").append(CLASS_DDMENU).append("\"")
                        .append(" onclick=\"" + "userProfileClicked()" + "\"")
                        .append(" style=\"").append(STYLE_SUBMENU_MENU).append("\">")
                        .append("<span class=\"").append(CLASS_MENU_FONT).append("\">")
                        .append(menuItem.uiText())
                        .append(" <i class=\"fa fa-angle-down\"></i></span>");
                html.append("<ul class=\"").append(CLASS_DROPDOWN_CONTENT).append("\"")
                        .append(" id=\"").append(menuItem.menuId()).append("drop").append("\"")
                        .append(" style=\"").append(STYLE_SUBMENU_DROPDOWN).append("\">");
                for (MenuItem subMenuItem : menuItem.subMenu()) {
                    // Widget entries get an SVG icon whose sprite fragment is the entry's menuId;
                    // for example, menuId "x" gives prefix + SPRITE_PATH + "x".
                    if (subMenuItem.widget()) {
                        html.append("<li class=\"hover-svg\">")
                                .append("<a ").append(subMenuItem.newTab())
                                .append(" href=\"").append(subMenuItem.targetURL()).append("\">")
                                .append("<span class=\"icon-container\">")
                                .append("<svg width=\"25\" height=\"25\" class=\"shown\">")
                                .append("<use href=\"").append(TextUtil.getUrlPrefix(request)).append(SPRITE_PATH)
                                .append(subMenuItem.menuId()).append("\"").append("></use>")
                                .append("</svg>")
                                .append("</span> &nbsp;")
                                .append(subMenuItem.uiText())
                                .append("</a>")
                                .append("</li>");
                    } else {
                        // Plain sub-entries ignore newTab and always open in the same tab.
                        html.append("<li class=\"menu-b-b\"><a href=\"").append(subMenuItem.targetURL()).append("\">")
                                .append(subMenuItem.uiText())
                                .append("</a>")
                                .append("</li>");
                    }
                }
                html.append("</ul>")
                        .append("</li>");
            } else {
                // Default shape for an entry with no flag set: one link whose li id is the bare
                // menuId.
                html.append("<li id=\"").append(menuItem.menuId()).append("\">")
                        .append("<a href=\"").append(menuItem.targetURL()).append("\"")
                        .append(" class=\"").append(CLASS_MENU_FONT).append("\" ").append(menuItem.newTab()).append(">")
                        .append(menuItem.uiText())
                        .append("</a>")
                        .append("</li>");
            }
        }
        return html.toString();
    }
}
