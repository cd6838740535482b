/*
 * Defines the fixed set of header menu entries and turns each one into a MenuItem for the current
 * request. buildMenu goes through the constants in declaration order, calls build on each and
 * keeps those marked for display, so the enum order is the menu order. build picks a target URL
 * and an optional new-tab attribute for each constant and never sets a submenu, while the profile,
 * widget and cool-tool flags are false for every constant.
 */
package com.renvalor.buggyapp.ui.menu;

import com.renvalor.entity.MenuItem;
import com.renvalor.entity.MenuItemType;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum BuggyAppMenuItemType implements MenuItemType {
    Home("Home"),
    Contact("Contact us"),
    Blog("Blogs"),
    WEBINARS("Webinars");

    private String uiText;
    private Boolean isModal;
    private String menuId;

    /**
     * Every constant uses this form, so none is modal and each has an empty menuId.
     */
    private BuggyAppMenuItemType(String uiText) {
        this(uiText, Boolean.FALSE, "");
    }

    private BuggyAppMenuItemType(String uiText, Boolean isModal, String menuId) {
        this.uiText = uiText;
        this.isModal = isModal;
        this.menuId = menuId;
    }

    public static List<MenuItem> buildMenu(HttpServletRequest request) {
        // Sized to the number of constants, which is the most it can hold because each constant
        // adds at most one item.
        List<MenuItem> result = new ArrayList<>(BuggyAppMenuItemType.values().length);
        for (BuggyAppMenuItemType buggyAppMenuItem : BuggyAppMenuItemType.values()) {
            MenuItem menuItem = buggyAppMenuItem.build(request);
            if (menuItem.display()) {
                result.add(menuItem);
            }
        }
        return result;
    }

    public MenuItem build(final HttpServletRequest request) {
        // These defaults apply to any constant without a case below: hidden and without a URL, so
        // buildMenu would drop it.
        boolean isDisplay = Boolean.FALSE;
        String targetURL = null;
        List<MenuItem> subMenu = null;
        String newTab = "";

        switch (this) {
            case Home:
                isDisplay = Boolean.TRUE;
                // Home points to bg-index.jsp under the request's URL prefix, with a "#header"
                // fragment appended.
                targetURL = TextUtil.getURLWithPrefix(request, "bg-index.jsp") + "#header";
                break;
            case Blog:
                isDisplay = Boolean.TRUE;
                targetURL = "https://blog.vendor.example/category/chaos-engineering/";
                // Opens in a new tab; Home and Contact keep the empty default and open in place.
                newTab = "target=\"_blank\"";
                break;
            case Contact:
                isDisplay = Boolean.TRUE;
                targetURL = "mailto:support@vendor.example";
                break;
            case WEBINARS:
                isDisplay = Boolean.TRUE;
                targetURL = "https://blog.vendor.example/webinar-archives/";
                newTab = "target=\"_blank\"";
                break;
        }
        return new MenuItem(this, isDisplay, targetURL, subMenu, newTab, null);
    }

    @Override
    public String uiText() {
        return uiText;
    }

    public String menuId() {
        return menuId;
    }

    @Override
    public boolean isModal() {
        return isModal;
    }

    /**
     * Returns the display text rather than the constant name, so Contact prints as "Contact us".
     */
    @Override
    public String toString() {
        return uiText;
    }

    /**
     * This flag, along with widget and coolToolImages below, is false for every constant, which
     * keeps these items out of the profile, widget and cool-tool rendering.
     */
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
