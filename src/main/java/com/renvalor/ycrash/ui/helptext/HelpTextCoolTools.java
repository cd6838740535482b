/*
 * Holds the one help sentence for the cool tools section, stored by the constructor and returned
 * by getHelpText.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextCoolTools {

    COOL_TOOLS("Discover world-class performance engineering & troubleshooting tools");

    private String helpText;

    HelpTextCoolTools(String helpText) {
        this.helpText = helpText;
    }

    public String getHelpText() {
        return helpText;
    }

}
