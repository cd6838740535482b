/*
 * Builds the HTML for the dashboard's left navigation menu. Each constant holds a label that may
 * carry <br/> markup, an icon id in the SVG sprite and a target page. It also holds the
 * DashboardURL that supplies the link's CSS class for a request, and the icon's width and height.
 * buildDashboardLeftMenu emits one list item per constant, in declaration order, inside a nav
 * element.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.ycrash.report.DashboardURL;

import javax.servlet.http.HttpServletRequest;

public enum YcrashDashBoardLeftPanelMenuItem {

    /**
     * Labels are inserted as raw HTML, so "<br/>" splits a label over two lines.
     */
    DASHBOARD("Dashboard", "svg-icon-calendar", "yc-dashboard-calendar.jsp", DashboardURL.calendar,  20, 20),
    SEARCH_INCIDENTS("Search<br/>Incidents", "svg-icon-search", "yc-dashboard-recent.jsp", DashboardURL.incidents,  20, 20),
    UPLOAD_INCIDENTS("Upload <br/> Incident", "svg-icon-upload", "yc-dashboard-upload-incident.jsp", DashboardURL.uploadIncident,  20, 20),
    COOL_TOOLS("Cool <br/> Tools", "svg-icon-tools", "yc-dashboard-tools.jsp", DashboardURL.cooltools,   20, 20),
    COMPARE_REPORT("Compare<br/>Reports", "svg-icon-compare", "yc-dashboard-compare.jsp", DashboardURL.comparereport,  20, 20),
    /**
     * M3 uses a 30x30 icon and NOTIFICATION 18x21; the rest use 20x20.
     */
    M3("M3", "svg-icon-m3", "yc-dashboard-m3.jsp",  DashboardURL.m3,  30, 30),
    NOTIFICATION("Notifications", "svg-icon-notification", "yc-dashboard-notification.jsp", DashboardURL.notification,   18, 21);

    /**
     * Set only by the constructor and read by buildYcrashDashboardLeftMenu.
     */
    private String label;
    private String icon;
    private String url;
    private DashboardURL activeClass;
    private int width;
    private int height;

    YcrashDashBoardLeftPanelMenuItem(String label, String icon, String url, DashboardURL activeClass, int width, int height) {
        this.label = label;
        this.icon = icon;
        this.url = url;
        this.activeClass = activeClass;
        this.width = width;
        this.height = height;
    }

    /**
     * Values go into the markup unescaped. The class attribute receives whatever activeCssClass(request)
     * returns, in its string form. For DASHBOARD the link points to yc-dashboard-calendar.jsp with
     * a 20x20 icon.
     */
    public static String buildYcrashDashboardLeftMenu(YcrashDashBoardLeftPanelMenuItem leftPanel , HttpServletRequest request) {
        // For SEARCH_INCIDENTS the icon element becomes <use
        // xlink:href="assets/yc-images/svg-sprite.svg#svg-icon-search">, a relative path to the
        // sprite.
        return new StringBuilder().append("<li class=\"dashboard-nav-li\">")
                .append("<a class=\"").append(leftPanel.activeClass.activeCssClass(request)).append("\" href=\"").append(leftPanel.url).append("\">")
                .append("<span class=\"icon\">")
                .append("<svg width=\"").append(leftPanel.width).append("\" height=\"").append(leftPanel.height).append("\">")
                .append("<use xlink:href=\"assets/yc-images/svg-sprite.svg#").append(leftPanel.icon).append("\"></use>")
                .append("</svg>")
                .append("</span>")
                .append(leftPanel.label)
                .append("</a>")
                .append("</li>").toString();
    }

    /**
     * Items are listed here by hand rather than looped over values(), so a new constant appears in
     * the menu only once it is added to this list.
     */
    public static String buildDashboardLeftMenu(HttpServletRequest request) {
        StringBuilder html = new StringBuilder();
        html.append("<nav id=\"dashboard-nav\"><ul class=\"dashboard-nav-ul\">");
        html.append(buildYcrashDashboardLeftMenu(DASHBOARD, request));
        html.append(buildYcrashDashboardLeftMenu(SEARCH_INCIDENTS, request));
        html.append(buildYcrashDashboardLeftMenu(UPLOAD_INCIDENTS, request));
        html.append(buildYcrashDashboardLeftMenu(COOL_TOOLS, request));
        html.append(buildYcrashDashboardLeftMenu(COMPARE_REPORT, request));
        html.append(buildYcrashDashboardLeftMenu(M3, request));
        html.append(buildYcrashDashboardLeftMenu(NOTIFICATION, request));
        html.append("</ul></nav>");
        return html.toString();
    }

}
