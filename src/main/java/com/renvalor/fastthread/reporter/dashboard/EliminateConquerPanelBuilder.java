/*
 * Builds and updates a three-tab review panel of thread groups that share a repeating stack trace.
 * panelInit places every group in the unreviewed tab; thumbsUp and thumbsDown find a row by id and
 * move it between the unreviewed, good and suspicious tabs, re-sorting the tab that receives it.
 * Each method logs exceptions instead of throwing them.
 */
package com.renvalor.fastthread.reporter.dashboard;

import com.renvalor.fastthread.entity.ECPanelRow;
import com.renvalor.fastthread.entity.EliminateConquerPanel;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.util.ExceptionUtil;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EliminateConquerPanelBuilder {
    private static final Logger s_logger = LogManager.getLogger(EliminateConquerPanelBuilder.class);

    /**
     * Rows are built in input order; if one fails, the exception is logged and the panel comes
     * back holding only the rows added before it. A null list is caught the same way and yields an
     * empty panel.
     */
    public static EliminateConquerPanel panelInit(List<RepeatingStackTraceThreads> sameStackTraceObjects) {
        EliminateConquerPanel panel = new EliminateConquerPanel();
        try {
            for (RepeatingStackTraceThreads sameStackTraceObject : sameStackTraceObjects) {
                ECPanelRow panelRow = new ECPanelRow(sameStackTraceObject);
                panel.addToUnreviewedTab(panelRow);
            }
        } catch (Exception e) {
            s_logger.error("Failed in panelInit(): " + ExceptionUtil.getDetails(e));
        }
        return panel;
    }

    /**
     * Tabs are searched unreviewed, then suspicious, then good, and the first match wins. An id
     * found in no tab changes nothing.
     */
    public static void thumbsUp(EliminateConquerPanel panel, int id) {
        try {
            ECPanelRow eliminatedPanelRow = panel.removeFromUnreviewedTab(id);
            if (eliminatedPanelRow != null) {
                panel.addToGoodTab(eliminatedPanelRow);
                // Only the receiving tab is re-sorted, using ECPanelRow's natural ordering.
                Collections.sort(panel.getGoodTab());
                // Without this return, the good-tab search below would find the row just added and
                // move it back to unreviewed.
                return;
            }

            eliminatedPanelRow = panel.removeFromSuspiciousTab(id);
            if (eliminatedPanelRow != null) {
                panel.addToUnreviewedTab(eliminatedPanelRow);
                Collections.sort(panel.getUnreviewedTab());
                return;
            }

            eliminatedPanelRow = panel.removeFromGoodTab(id);
            if (eliminatedPanelRow != null) {
                panel.addToUnreviewedTab(eliminatedPanelRow);
                Collections.sort(panel.getUnreviewedTab());
                return;
            }

        } catch (Exception e) {
            s_logger.error("Failed in thumbsUp(), id: " + id + ", Exception: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Tabs are searched unreviewed, then good, then suspicious. Rows from the unreviewed and good
     * tabs go to suspicious.
     */
    public static void thumbsDown(EliminateConquerPanel panel, int id) {
        try {
            ECPanelRow eliminatedPanelRow = panel.removeFromUnreviewedTab(id);
            if (eliminatedPanelRow != null) {
                panel.addToSuspiciousTab(eliminatedPanelRow);
                Collections.sort(panel.getSuspiciousTab());
                return;
            }

            eliminatedPanelRow = panel.removeFromGoodTab(id);
            if (eliminatedPanelRow != null) {
                panel.addToSuspiciousTab(eliminatedPanelRow);
                Collections.sort(panel.getSuspiciousTab());
                // Without this return, the suspicious-tab search below would find the row just
                // added and move it on to good.
                return;
            }

            eliminatedPanelRow = panel.removeFromSuspiciousTab(id);
            if (eliminatedPanelRow != null) {
                panel.addToGoodTab(eliminatedPanelRow);
                Collections.sort(panel.getGoodTab());
                return;
            }
        } catch (Exception e) {
            // Callers cannot tell a failed move from an unknown id, since both return normally.
            s_logger.error("Failed in thumbsDown(), id: " + id + ", Exception: " + ExceptionUtil.getDetails(e));
        }
    }
}
