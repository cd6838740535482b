/*
 * Command-line tool that creates one dashboard per organisation and links each dashboard to its
 * org. It reads all org ids and names, then inserts a dashboard named after each org and reads
 * back the generated key. Each key is paired with its org id in a batched dashboard_org insert,
 * and the batch runs and commits at the end. Any failure is logged and rethrown as
 * IllegalStateException.
 */
package com.renvalor.yccloud.servlet;

import com.renvalor.entity.Org;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardPopulator {

    public final static Logger s_logger = LogManager.getLogger(DashboardPopulator.class);

    private static final String SELECT_ORG_NAMES_SQL = "SELECT org_id, org_name FROM org";


    private static final String INSERT_DASHBOARD_SQL = "INSERT INTO dashboard (dashboard_name) VALUES (?)";


    private static final String INSERT_DASHBOARD_ORG_SQL = "INSERT INTO dashboard_org (dashboard_id, org_id) VALUES (?, ?)";


    public static void main(String[] args) {
        try {
            try (Connection cxn = JDBCConnector.getConnection();
                 PreparedStatement orgStatement = cxn.prepareStatement(SELECT_ORG_NAMES_SQL);
                 PreparedStatement dashboardStatement = cxn.prepareStatement(INSERT_DASHBOARD_SQL, Statement.RETURN_GENERATED_KEYS);
                 PreparedStatement dashboardOrgStatement = cxn.prepareStatement(INSERT_DASHBOARD_ORG_SQL)) {

                // Fetch org_id and org_name from org table
                ResultSet resultSet = orgStatement.executeQuery();
                // All orgs are loaded into this list first, and the insert loop then walks the
                // list rather than the result set.
                List<Org> orgList = new ArrayList<>();
                while (resultSet.next()) {
                    int orgId = resultSet.getInt("org_id");
                    String orgName = resultSet.getString("org_name");
                    orgList.add(new Org(orgId, orgName));
                }

                // Insert into dashboard table
                cxn.setAutoCommit(false);
                for (Org org : orgList) {
                    dashboardStatement.setString(1, org.getOrgName());
                    dashboardStatement.executeUpdate();
                    // Get generated dashboard_id
                    ResultSet generatedKeys = dashboardStatement.getGeneratedKeys();
                    // -1 marks a missing generated key; that org keeps its dashboard row but gets
                    // no link. Example: org 7 whose insert returns key 12 adds the pair (12, 7) to
                    // the batch.
                    int dashboardId = -1;
                    if (generatedKeys.next()) {
                        dashboardId = generatedKeys.getInt(1);
                    }
                    if (dashboardId != -1) {
                        // Insert into dashboard_org table
                        dashboardOrgStatement.setInt(1, dashboardId);
                        dashboardOrgStatement.setInt(2, org.getOrgId());
                        dashboardOrgStatement.addBatch();
                    }
                }
                // Dashboard inserts run one at a time in the loop, while the link rows run here as
                // one batch, after every dashboard row exists.
                dashboardOrgStatement.executeBatch();
                cxn.commit();
                cxn.setAutoCommit(true);

                System.out.println("Dashboard and Dashboard_org tables populated successfully.");
            }
        } catch (Exception e) {
            s_logger.error("Failed to populate dashboard and dashboard_org tables - " + ExceptionUtil.getDetails(e));
            // The exception details go only to the log; the caller gets a generic message.
            throw new IllegalStateException("Sorry, couldn't retrieve dashboard cloud org mapping data");
        }
    }
}
