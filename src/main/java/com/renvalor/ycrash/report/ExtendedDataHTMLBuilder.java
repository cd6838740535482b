/*
 * Lists the files stored under the "extended-data" folder of the current request's RCA storage
 * directory and renders each one as a download card. Both methods reach that folder the same way:
 * they compute the storage directory through StoreMan, add a separator only when it is missing,
 * append the folder name, and list every file below it recursively. Errors are logged and turned
 * into partial or empty HTML, or into false.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtendedDataHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(ExtendedDataHTMLBuilder.class);

    public static String buildHTMLContent(HttpServletRequest request){
        StringBuilder builder = new StringBuilder();
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);

            // Adding the separator only when absent avoids a doubled separator between the
            // directory and "extended-data".
            if(!storageDir.toString().endsWith(storeMan.separator())) {
                storageDir.append(storeMan.separator());
            }

            storageDir.append("extended-data");
            List<String> extendedDataFilePaths = new ArrayList<>();
            storeMan.getStorageHandler().listFilesRecursively(storageDir.toString(), extendedDataFilePaths);

            // Builds one card per listed file, in the order the storage handler returned them; an
            // empty listing yields an empty string.
            extendedDataFilePaths.stream().forEach(edFilePath -> {
                // The visible name is the file name with its first "ed-" removed wherever it sits,
                // so "ed-threads.txt" shows as "threads.txt". The hidden field carries the full
                // storage path, which the form posts back to export-extended-data. Both values
                // pass through HTML-attribute escaping before insertion.
                builder
                .append("<div class=\"box box-chart box-chart-type2 box-hosts-states\">")
                    .append("<div class='file-header'>")
                    .append("<div class='file-list'>")
                    .append(SecurityUtil.forHtmlAttribute(storeMan.getFileName(edFilePath).replaceFirst("ed-", "")))
                    .append("</div>")
                    .append("<div class='file-item'>")
                    .append("<div class='action-container tablet-desktop-only'>")
                    .append("<form method='post' action='export-extended-data'>")
                    .append("<input type='hidden' value=\"" + SecurityUtil.forHtmlAttribute(edFilePath) + "\" name=\"filepath\">")
                    .append("<button class='btn-app btn-fill-primary btn-action' type='submit' id='exportButton' onclick='showToaster()'>")
                    .append("    <span class='icon-container'><svg class='fill' width='16' height='20'><use xlink:href='assets/yc-images/svg-sprite.svg#svg-icon-download'></use></svg></span>")
                    .append("    <span class='text'>Download</span>")
                    .append("</button>")
                    .append("</form>")
                    .append("</div>")
                    .append("</div>")
                    .append("</div>")
                .append("</div>")
                .append("<div class='file-bottom'></div>");
            });

        } catch (Exception e){
            s_logger.error("Failed to build HTML content for extended data files: " + ExceptionUtil.getDetails(e));
        }
        // If listing or rendering throws midway, the cards already appended are still returned.
        return builder.toString();
    }

    /**
     * True when at least one file is listed anywhere below the folder. No files, or any exception,
     * gives false.
     */
    public static boolean isExtendedDataExists(HttpServletRequest request){
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);

            if(!storageDir.toString().endsWith(storeMan.separator())) {
                storageDir.append(storeMan.separator());
            }

            storageDir.append("extended-data");
            List<String> listFiles = new ArrayList<>();
            storeMan.getStorageHandler().listFilesRecursively(storageDir.toString(), listFiles);
            return !listFiles.isEmpty();

        } catch (Exception e){
            s_logger.error("Failed to check extended data folder exists: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }


}
