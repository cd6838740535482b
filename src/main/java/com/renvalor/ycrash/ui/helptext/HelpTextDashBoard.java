/*
 * Holds the help text for the dashboard's summary export action, stored by the constructor and
 * returned by getHelpText.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextDashBoard {
    EXPORT_SUMMARY("Download the selected month's incident report summary in a CSV format");
    public String helpText;

    HelpTextDashBoard(String helpText){
        this.helpText = helpText;
    }
        public String getHelpText() {
        return helpText;
    }
}
