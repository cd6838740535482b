/*
 * Builds the HTML for the settings left-side navigation. Each constant holds one link's label,
 * sprite icon id, target page, source of its active CSS class, icon size and submenu flag.
 * buildYcSettingsLeftPanel wraps one list item per constant in a nav list, and a hidden item adds
 * an empty string.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.AppOffering;
import com.renvalor.ycrash.report.DashboardURL;

import javax.servlet.http.HttpServletRequest;

public enum YcrashSettingsLeftPanelMenuItem {

    MY_PROFILE("My Profile", "svg-icon-user", "yc-my-profile.jsp", DashboardURL.myProfile, 17, 20, Boolean.FALSE),
    MY_TEAM("My Teams", "svg-icon-team", "yc-my-team.jsp", DashboardURL.myTeam, 21, 28, Boolean.FALSE),
    THRESHOLD("Settings", "svg-icon-settings", "yc-app-settings.jsp", DashboardURL.threshold, 20, 20, Boolean.TRUE),
    DELETE_INCIDENTS("Delete Incident", "svg-icon-delete-incident", "yc-admin-delete-incident.jsp", DashboardURL.deleteIncident, 20, 20, Boolean.FALSE),

    ;

    private String label;
    private String icon;
    private String url;
    private DashboardURL activeClass;
    private int width;
    private int height;
    private Boolean hasSubMenu;

    /**
     * hasSubMenu arrives as a primitive boolean and is boxed into the Boolean field.
     */
    YcrashSettingsLeftPanelMenuItem(String label, String icon, String url, DashboardURL activeClass, int width, int height, boolean hasSubMenu) {
        this.label = label;
        this.icon = icon;
        this.url = url;
        this.activeClass = activeClass;
        this.width = width;
        this.height = height;
        this.hasSubMenu = hasSubMenu;
    }

    /**
     * The flag is unboxed by the if below, so it must not be null. When it is false the item
     * renders as an empty string.
     */
    public static String buildYcrashLeftSideSettingsMenu(YcrashSettingsLeftPanelMenuItem leftPanel, HttpServletRequest request, Boolean isDisplayYCMenuItemInPE) {
        if (isDisplayYCMenuItemInPE) {
            // Example: THRESHOLD gives "dashboard-nav-li has-submenu", while the other three
            // constants give "dashboard-nav-li".
            String liClass = "dashboard-nav-li" + (leftPanel.hasSubMenu ? " has-submenu" : "");
            // The anchor's class is whatever activeCssClass returns for this request. The icon
            // value is appended as a fragment naming a symbol inside the shared SVG sprite.
            return new StringBuilder().append("<li class=\"").append(liClass).append("\">")
                    .append("<a class=\"").append(leftPanel.activeClass.activeCssClass(request)).append("\" href=\"").append(leftPanel.url).append("\">")
                    .append("<span class=\"icon\">")
                    .append("<svg width=\"").append(leftPanel.width).append("\" height=\"").append(leftPanel.height).append("\">")
                    .append("<use xlink:href=\"assets/yc-images/svg-sprite.svg#").append(leftPanel.icon).append("\"></use>")
                    .append("</svg>")
                    .append("</span>")
                    .append(leftPanel.label)
                    .append("</a>")
                    .append("</li>")
                    .toString();
        }
        return "";
    }

    public static String buildYcSettingsLeftPanel(HttpServletRequest request) {
        // The flag is computed once per request and reused for each gated item.
        Boolean isDisplayYCMenuItemInPE = AppOffering.displayYCMenuItemInPE(request);
        StringBuilder html = new StringBuilder();
        html.append("<nav id=\"dashboard-nav\"><ul class=\"dashboard-nav-ul\">");
        // The order of these appends fixes the order of the menu, not the order in which the
        // constants are declared.
        html.append(buildYcrashLeftSideSettingsMenu(YcrashSettingsLeftPanelMenuItem.MY_PROFILE, request, isDisplayYCMenuItemInPE));
        // MY_TEAM passes TRUE, so it is rendered whatever AppOffering returns.
        html.append(buildYcrashLeftSideSettingsMenu(YcrashSettingsLeftPanelMenuItem.MY_TEAM, request, Boolean.TRUE));
        html.append(buildYcrashLeftSideSettingsMenu(YcrashSettingsLeftPanelMenuItem.THRESHOLD, request, isDisplayYCMenuItemInPE));
        html.append(buildYcrashLeftSideSettingsMenu(YcrashSettingsLeftPanelMenuItem.DELETE_INCIDENTS, request, isDisplayYCMenuItemInPE));
        html.append("</ul></nav>");
        return html.toString();
    }
}
