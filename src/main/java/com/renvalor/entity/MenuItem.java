/*
 * Each constructor chains to the four-argument one, which fixes type, display flag, URL and
 * new-tab value, and then sets its own extra fields. Fields that no constructor fills stay null.
 * The text, id and flag getters read the MenuItemType, so type must not be null for them to work.
 */
package com.renvalor.entity;

import java.util.List;

/**
 * One built menu entry; the texts and flags come from its MenuItemType.
 */
public class MenuItem {
    private final MenuItemType type;
    private final boolean display;
    private final String targetURL;
    /**
     * Set only by the sub-menu constructors; null otherwise.
     */
    private List<MenuItem> subMenu;
    private final String newTab;
    private String cssClass;
    private String modalID;
    private String pageScroll;
    private String iconName;
    private String coolToolsTagline;

    public MenuItem(MenuItemType type, boolean display, String targetURL, String newTab) {
        this.type = type;
        this.display = display;
        this.targetURL = targetURL;
        this.newTab = newTab;
    }

    /**
     * Adds only the tagline; every other optional field stays null.
     */
    public MenuItem(MenuItemType type, boolean display, String targetURL, String newTab, String coolToolsTagline) {
        this(type, display, targetURL, newTab);
        this.coolToolsTagline = coolToolsTagline;
    }

    public MenuItem(MenuItemType type, boolean display, String targetURL, List<MenuItem> subMenu, String newTab, String cssClass) {
        this(type, display, targetURL, newTab);
        this.subMenu = subMenu;
        this.cssClass = cssClass;
    }

    public MenuItem(MenuItemType type, boolean display, String targetURL, List<MenuItem> subMenu, String newTab, String cssClass, String iconName) {
        this(type, display, targetURL, subMenu, newTab, cssClass);
        this.iconName = iconName;
    }

    /**
     * The only constructor that sets modalID and pageScroll; it takes no sub-menu.
     */
    public MenuItem(MenuItemType type, boolean display, String targetURL, String modalID, String newTab, String pageScroll, String cssClass, String iconName) {
        this(type, display, targetURL, newTab);
        this.modalID = modalID;
        this.pageScroll = pageScroll;
        this.cssClass = cssClass;
        this.iconName = iconName;
    }

    public boolean display() { return display; }
    public String uiText() { return type.uiText(); }
    public String menuId() { return type.menuId(); }
    public boolean isModal() { return type.isModal(); }
    public boolean profileMenu() { return type.profileMenu(); }
    public boolean widget() { return type.widget(); }
    public boolean coolToolImages() { return type.coolToolImages(); }
    public String targetURL() { return targetURL; }
    public List<MenuItem> subMenu() { return subMenu; }
    /**
     * False for a null or empty list, so callers can test this instead of checking subMenu() for
     * null.
     */
    public boolean isSubMenu() { return subMenu != null && !subMenu.isEmpty(); }
    public String newTab() { return newTab; }
    /**
     * An unset class reads as "", so templates can write it into markup without a null check.
     */
    public String cssClass() { return cssClass == null ? "" : cssClass; }
    public String iconName() { return iconName; }
    public String coolToolsTagline() { return coolToolsTagline; }
}
