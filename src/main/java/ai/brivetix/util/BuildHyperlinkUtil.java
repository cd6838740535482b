package ai.brivetix.util;

/**
 * Builds an HTML hyperlink (or a disabled button with an optional tooltip) for viewing an AI solution.
 */
public class BuildHyperlinkUtil {

    /**
     * True renders an <a> element; false renders a disabled <button>, which is the only case where
     * the tooltip span can appear.
     */
    private boolean enabled = true;

    private String applogErrorId;

    //if filepath == null, the data attributes are not rendered
    private String filePath;

    //if tooltip == null, tooltip will not be rendered
    private String tooltip;

    private String label = "View AI Solution";


    /**
     * Sets the enabled status of the hyperlink utility.
     *
     * @param enabled A boolean value indicating whether the hyperlink should be enabled (default: true)
     *                If false button (disabled) is rendered else <a> </a> is rendered
     * @return The updated instance of BuildHyperlinkUtil.
     */
    public BuildHyperlinkUtil enabled(boolean enabled){
        this.enabled = enabled;

        return this;
    }

    /**
     * Sets the source error ID for the hyperlink utility.
     *
     * @param applogErrorId the error ID
     * @return this instance of BuildHyperlinkUtil
     */
    public BuildHyperlinkUtil applogErrorId(String applogErrorId){
        this.applogErrorId = applogErrorId;

        return this;
    }

    /**
     * Sets the file path for the hyperlink utility.
     *
     * @param filePath the file path
     * @return this instance of BuildHyperlinkUtil
     */
    public BuildHyperlinkUtil filePath(String filePath){
        this.filePath = filePath;

        return this;
    }

    /**
     * Sets the tooltip for the hyperlink utility.
     *
     * @param tooltip the tooltip
     * @return this instance of BuildHyperlinkUtil
     */
    public BuildHyperlinkUtil tooltip(String tooltip){
        this.tooltip = tooltip;

        return this;
    }

    /**
     * Sets the label for the hyperlink.
     *
     * @param label the label to set
     * @return this instance of the BuildHyperlinkUtil class
     */
    public BuildHyperlinkUtil label(String label){
        this.label = label;

        return this;
    }

    /**
     * Builds and returns a hyperlink in HTML, constructed by the instance of hyperlink utility.
     * @return the hyperlink as an HTML string
     */
    public String build(){
        var html = new StringBuilder();

        String triggerTag = enabled ? "a" : "button";

        html.append("<" + triggerTag + " class=\"hyperlink hyperlink-ai font-bold font-underline\"");

        // Both values must be non-null. If either is null, neither data attribute is written, so a
        // null error ID suppresses the file path too.
        if(applogErrorId != null && filePath != null){
            html.append(" data-applog-error-id=\"").append(escapeAttribute(applogErrorId)).append("\"");
            html.append(" data-filepath=\"").append(escapeAttribute(filePath)).append("\"");
        }

        if(!enabled){
            html.append(" disabled=\"true\"");
        }
        
        html.append(">");

        html.append("<span");
        
        // The trigger class and the tooltip span below are only written when disabled. A tooltip
        // set on an enabled link is silently dropped.
        if(!enabled){
            html.append(" class=\"tooltip-trigger\"");
        }

        html.append(">")
            .append(label)
            .append("</span>");

        if(!enabled && tooltip != null){
            html.append("<span class=\"tooltip\" role=\"tooltip\" data-int=\"true\">")
                .append(tooltip)
                .append("</span>");
        }

        // Reuses triggerTag so the closing tag always matches the opening one.
        html.append("</" + triggerTag + ">");

        return html.toString();
    }

    // Escapes a value for use inside a double-quoted HTML attribute
    private static String escapeAttribute(String value){
        // The ampersand must be replaced first. Otherwise the "&" in each new entity would be
        // escaped again, turning a"b into a&amp;quot;b instead of a&quot;b.
        return value.replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;");
    }
}
