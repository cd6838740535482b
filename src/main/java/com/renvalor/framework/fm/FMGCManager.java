/*
 * Supplies the FMManager hooks for the GC_EASY app. Candidate reports come from GCReportDAO.
 * classifyReports splits each user's reports into high- and low-priority lists by matching each
 * comma-separated problem name against GCProblemType. findTrialEndUsers runs the same trial-end
 * date test as FMFTManager, but filters on the user_type column rather than ft_user_type.
 */
package com.renvalor.framework.fm;

import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.entity.Pair;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FMGCManager extends FMManager {

    /**
     * Yesterday must equal last_updated plus 14 days, so a trial last updated on day 1 matches
     * when run on day 16.
     */
    public static final String TRIAL_END_SQL = "SELECT u.email, u.name, u.fm_subscribe FROM cloud_trial ct JOIN user u ON ct.user_id = u.user_id " +
            "WHERE DATE(ct.last_updated + INTERVAL 14 DAY) = CURDATE() - INTERVAL 1 DAY AND ct.app = ? AND u.user_type = 'BASIC'";

    @Override
    public boolean isCloudEdition() {
        return AppOffering.isGCeasyCloudEdition(null);
    }

    @Override
    protected App getApp() {
        return App.GC_EASY;
    }

    @Override
    public List<UserReportDetail> getUserReports(FMEmailSequence fmEmailSequence, UserType userType, LocalDateTime startDate, LocalDateTime endDate) {
        return new GCReportDAO().getUserReports(fmEmailSequence, userType, startDate, endDate);
    }

    /**
     * Returns (high, low). A report is high as soon as any one of its problems maps to a type
     * whose priority is above -1; when the first name is unknown but the second has priority 0,
     * the report goes to high. Reports with null problems land in neither list.
     */
    protected Pair<List<UserReportDetail>, List<UserReportDetail>> findHighPriorityReport(List<UserReportDetail> userReports) {
        List<UserReportDetail> highPriorityReports = new ArrayList<>();
        List<UserReportDetail> lowPriorityReports = new ArrayList<>();

        for (UserReportDetail rd : userReports) {
            String problems = rd.getProblems();
            FMManager.s_logger.info("Report Problems: " + problems);
            if (problems == null) {
                continue;
            }
            boolean isHighPriority = false;
            // An empty string splits into one empty entry, which is looked up like any other name;
            // a null lookup result counts as no match.
            List<String> problemList = Arrays.asList(problems.split(","));
            for (String problem : problemList) {
                problem = problem.trim();
                GCProblemType problemType = GCProblemType.fromDisplayText(problem);
                if (problemType != null && problemType.getPriority() > -1) {
                    highPriorityReports.add(rd);
                    isHighPriority = true;
                    // Stopping at the first match keeps the report from being added to the high
                    // list more than once.
                    break;
                }
            }
            if (!isHighPriority) {
                lowPriorityReports.add(rd);
            }
        }
        return new Pair<>(highPriorityReports, lowPriorityReports);
    }

    @Override
    public Map<Integer, Pair<List<UserReportDetail>, List<UserReportDetail>>> classifyReports(Map<Integer, List<UserReportDetail>> userReportsMap) {
        Map<Integer, Pair<List<UserReportDetail>, List<UserReportDetail>>> resultMap = new HashMap<>();

        try {
            FMManager.s_logger.info("findHighPriorityReport() invoked: " + userReportsMap.size());
            for (Map.Entry<Integer, List<UserReportDetail>> entry : userReportsMap.entrySet()) {
                Integer userId = entry.getKey();
                List<UserReportDetail> userReports = entry.getValue();
                Pair<List<UserReportDetail>, List<UserReportDetail>> priorityReports = findHighPriorityReport(userReports);
                resultMap.put(userId, priorityReports);
            }
        } catch (Exception e) {
            FMManager.s_logger.error("Error occurred while processing user reports map: " + ExceptionUtil.getDetails(e));
        }

        return resultMap;
    }

    @Override
    protected List<UserReportDetail> findTrialEndUsers(FMEmailSequence emailSequence) {
        List<UserReportDetail> trialEndUsers = new ArrayList<>();
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement stmt = conn.prepareStatement(TRIAL_END_SQL)) {
            stmt.setString(1, getApp().toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    UserReportDetail userDetail = new UserReportDetail();
                    userDetail.setEmail(rs.getString("email"));
                    userDetail.setName(rs.getString("name"));
                    userDetail.setFmSubscribe(rs.getBoolean("fm_subscribe"));
                    trialEndUsers.add(userDetail);
                }
            }
        } catch (SQLException e) {
            s_logger.error("Failed to retrieve trial end users: " + ExceptionUtil.getDetails(e));
        }
        return trialEndUsers;
    }
}
