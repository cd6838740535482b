/*
 * Builds the header navigation HTML as one string from a list of MenuItem objects.
 * buggyAppMenuType chooses the list: the YCMenuItemType menu when the enterprise offering or a
 * dashboard or receiver instance is detected, otherwise the BuggyAppMenuItemType menu, which is
 * also the fallback when that check or build throws. renderMenu walks the items in list order and
 * hands each one to the profile, submenu or plain-link rendering, all appending to one shared
 * StringBuilder. Icon and sprite paths are made absolute with the request's URL prefix, but the
 * cool-tool logo path is appended as it stands.
 */
package com.renvalor.buggyapp.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.ui.menu.YCMenuItemType;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BuggyAppHeaderMenuHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(BuggyAppHeaderMenuHTMLBuilder.class);
    private static final String PROFILE_IMAGE_PATH = "assets/yc-images/buggyapp-icon-profile.svg";
    private static final String SVG_SPRITE_PATH = "assets/yc-website-new/images/svg-sprite.svg";
    /**
     * Only a prefix: renderSubMenu appends the item's menuId and then "1.svg", so a menuId of "x"
     * gives "assets/yc-website-new/images/logo-x1.svg".
     */
    private static final String COOL_TOOL_LOGO_PATH = "assets/yc-website-new/images/logo-";

    /**
     * Computed once at class initialisation, so every profile button reuses the same inline style
     * text.
     */
    private static final String PROFILE_BUTTON_STYLE = profileButtonStyle();
    private static final String PROFILE_SUBMENU_STYLE = "border-radius:14px;min-width: 215px !important;left:-94px;";
    private static final String RESOURCES_SUBMENU_STYLE = "border-radius:14px;min-width: 220px !important;";

    /**
     * Joins fixed CSS declarations, each ending in a semicolon, into one inline style value; each
     * call builds a new string.
     */
    public static String profileButtonStyle() {
        return new StringBuilder()
                .append("border-radius: 50%;")
                .append("width: 38px;")
                .append("height: 38px;")
                .append("border: 3px solid #fff;")
                .append("filter: drop-shadow(0px 4px 4px rgba(0, 0, 0, 0.25));")
                .append("display: flex;")
                .append("justify-content: center;")
                .append("align-items: center;")
                .append("padding: 0;")
                .append("position: relative;")
                .append("z-index: 2;")
                .append("top: 18px;")
                .toString();
    }

    /**
     * The order of tests matters: an item flagged as a profile menu gets the avatar dropdown even
     * if it also has a submenu, isSubMenu is checked only after that, and anything else becomes a
     * single link.
     */
    public static String renderMenu(final HttpServletRequest request) {
        StringBuilder html = new StringBuilder();
        List<MenuItem> menuItems = buggyAppMenuType(request);

        for (MenuItem menuItem : menuItems) {
            if (menuItem.profileMenu()) {
                renderProfileMenu(request, html, menuItem);
            } else if (menuItem.isSubMenu()) {
                renderSubMenu(request, html, menuItem);
            } else {
                // Plain link: newTab holds either an empty string or a ready-made attribute such
                // as target="_blank", and it is written right after the URL inside the anchor tag.
                html.append("<li><a href=")
                        .append(menuItem.targetURL()).append(" ").append(menuItem.newTab()).append(">")
                        .append(menuItem.uiText()).append("</a>");
            }
        }
        return html.toString();
    }

    /**
     * Any exception from the offering or instance checks, or from the alternate builder, is logged
     * briefly and swallowed, so in that case the caller still gets the BuggyAppMenuItemType list.
     */
    public static List<MenuItem> buggyAppMenuType(final HttpServletRequest request) {
        try {
            if (AppOffering.isEnterprise() || CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
                return YCMenuItemType.buildMenu(request);
            }
        } catch (Exception e) {
            s_logger.error("failed to build the buggy app menu: " + ExceptionUtil.getBriefDetails(e));
        }
        return BuggyAppMenuItemType.buildMenu(request);
    }

    /**
     * Renders the avatar button, then one plain link per submenu entry inside the dropdown;
     * subMenu() is iterated directly, so a profile item needs a non-null list or this throws
     * NullPointerException.
     */
    private static void renderProfileMenu(final HttpServletRequest request, StringBuilder html, MenuItem menuItem) {
        html.append("<li class=\"has-children has-children--multilevel-submenu\">")
                .append("<button class=\"btn-profile\" style=\"").append(PROFILE_BUTTON_STYLE).append("\">")
                .append("<picture>")
                .append("<img src=\"").append(TextUtil.getUrlPrefix(request)).append(PROFILE_IMAGE_PATH).append("\" alt=\"Profile Image\">")
                .append("</picture>")
                .append("</button>")
                .append("<ul class=\"submenu\" style=\"").append(PROFILE_SUBMENU_STYLE).append("\">");
        for (MenuItem subMenuItem : menuItem.subMenu()) {
            html.append("<li class=\"menu-b-b\"><a href=\"").append(subMenuItem.targetURL()).append("\">")
                    .append(subMenuItem.uiText()).append("</a></li>");
        }
        html.append("</ul></li>");
    }

    private static void renderSubMenu(final HttpServletRequest request, StringBuilder html, MenuItem menuItem) {
        html.append("<li class=\"has-children has-children--multilevel-submenu\">")
                .append("<a href=\"#\">").append(menuItem.uiText()).append("</a>")
                .append("<ul class=\"submenu resources\" id=\"resources\" style=\"").append(RESOURCES_SUBMENU_STYLE).append("\">");
        // Counts only cool-tool entries; widget entries do not advance it.
        int count = 0;
        for (MenuItem subMenuItem : menuItem.subMenu()) {
            // Widget entries draw their icon from the SVG sprite, chosen by the fragment
            // "#svg-icon-" plus the menuId; entries that are neither widgets nor cool tools
            // produce no output.
            if (subMenuItem.widget()) {
                html.append("<li><a ").append(subMenuItem.newTab())
                        .append(" href=\"").append(subMenuItem.targetURL()).append("\">")
                        .append("<span class=\"icon-container\">")
                        .append("<svg width=\"25\" height=\"25\" class=\"shown\" id=\"resources-fill\">")
                        .append("<use href=\"").append(TextUtil.getUrlPrefix(request)).append(SVG_SPRITE_PATH).append("#svg-icon-").append(subMenuItem.menuId()).append("\"></use>")
                        .append("</svg></span>")
                        .append(subMenuItem.uiText()).append("</a></li>");
            } else if (subMenuItem.coolToolImages()) {
                // Only the first four cool-tool entries (count 0 to 3) get a bottom border, and
                // later ones get an empty style part; with six tools, tools 1–4 are bordered and
                // tools 5–6 are not.
                html.append("<li style=\"")
                        .append(count < 4 ? "border-bottom: 1px solid rgb(167, 167, 167) !important;" : "")
                        .append("padding: 0px 5px 10px 0px !important;\">")
                        .append("<a ").append(subMenuItem.newTab())
                        .append(" href=\"").append(subMenuItem.targetURL()).append("\" style=\"font-size:9px;\">")
                        .append("<span class=\"icon-container\">")
                        .append("<img style=\"height:25px;\" src=\"").append(COOL_TOOL_LOGO_PATH).append(subMenuItem.menuId()).append("1.svg\" alt=\"").append(subMenuItem.uiText()).append("\">")
                        .append("</span><br>").append(subMenuItem.coolToolsTagline()).append("</a></li>");
                count++;
            }
        }
        html.append("</ul></li>");
    }
}
