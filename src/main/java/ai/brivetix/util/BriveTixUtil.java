/*
 * Holds static text helpers for building the assistant's pages; a private constructor keeps the
 * class from being created.
 */
package ai.brivetix.util;

/**
 * Helpers for the assistant's pages.
 */
public final class BriveTixUtil {

    private BriveTixUtil() {
    }

    /** Escapes text to be placed inside a JavaScript template literal (`...`) of a page. */
    public static String escapeForJavaScriptTemplateLiteral(String text) {
        if (text == null) {
            return "";
        }
        // Backslashes must be doubled first, or the backslashes added for backticks would be
        // doubled too; for example a`b becomes a\`b.
        return text.replace("\\", "\\\\")
                .replace("`", "\\`")
                .replace("${", "\\${")
                .replace("</", "<\\/");
    }
}
