/*
 * Looks up, edits and deletes yc_share_report rows on MySQL; the lookup maps a row to a
 * ShareReport in an inline lambda, and rows tie to a report through the yc_report_id column.
 */
package com.renvalor.yccloud.dao;

import com.renvalor.dao.TableDAO;
import com.renvalor.util.DatabaseType;
import com.renvalor.yccloud.entity.ShareReport;

/**
 * Shares of reports (yc_share_report).
 */
public class YCShareReportDAO extends TableDAO {

    public YCShareReportDAO() {
        super(DatabaseType.MYSQL);
    }

    public ShareReport selectByReportShareId(int shareId) {
        return queryOne("SELECT * FROM yc_share_report WHERE share_id = ?", rs -> {
            ShareReport share = new ShareReport();
            share.setShareId(rs.getInt("share_id"));
            share.setYcReportId(rs.getInt("yc_report_id"));
            share.setSharingType(rs.getString("sharing_type"));
            share.setEmailAddress(rs.getString("email_address"));
            return share;
        }, shareId);
    }

    public int updateEmailIdBySharedId(String emailAddress, int shareId) {
        // Replaces the whole email_address value, so adding one address to a list means passing
        // the full new text.
        return update("UPDATE yc_share_report SET email_address = ? WHERE share_id = ?", emailAddress, shareId);
    }

    public int deleteByReportId(int reportId) {
        return update("DELETE FROM yc_share_report WHERE yc_report_id = ?", reportId);
    }
}
