/*
 * Background job that, after a team is created, gives every member of the configured super-admin
 * team the super-admin role in that new team. doWork runs map, which finds the super-admin team by
 * the superAdminGroupName system property and loads its members. For each member it either
 * promotes the existing membership in the new team or inserts a new one. Every failure is caught
 * and logged inside map, so doWork always returns true.
 */
package com.renvalor.yccloud.servlet;

import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.dao.RoleDAO;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.entity.Role;
import com.renvalor.entity.UserInvitationType;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddSuperAdminToTeamAsyncProcessor extends RunnableJob {

    private final static Logger s_logger = LogManager.getLogger(AddSuperAdminToTeamAsyncProcessor.class);

    /**
     * Id of the newly created team that super admins are added to; teamName appears only in log
     * messages.
     */
    private int orgId;

    private String teamName;


    public AddSuperAdminToTeamAsyncProcessor () {}

    public AddSuperAdminToTeamAsyncProcessor (int orgId, String teamName) {
        this.orgId = orgId;
        this.teamName = teamName;
    }

    @Override
    public Object doWork() throws Exception
    {
        map();
        return Boolean.TRUE;
    }

    public void map () {
        s_logger.info("Started background job. Mapping all super admin with newly created team " + this.teamName);
        try {
            RoleDAO roleDao = RoleDAOFactory.getRoleDAO();
            Role role = roleDao.selectByRole(RoleEnum.SUPER_ADMIN.name());
            String adAdminGroupName = System.getProperty("superAdminGroupName");
            // A missing or blank property ends the job quietly with an info log, before any team
            // lookup.
            if (!StringUtil.isValid(adAdminGroupName)) {
                s_logger.info("Super admin team is not configured.");
                return;
            }
            Org org = null;
            OrgDAO orgDao = OrgDAOFactory.getOrgDAO();
            List<Org> allTeams = orgDao.selectAll();
            // Compares, case-insensitively, the configured name with the name CloudUtil.getOrgName
            // returns for each stored org name; the first match wins and later teams with the same
            // name are ignored.
            for (Org o : allTeams) {
                String splittedTeamName = CloudUtil.getOrgName(o.getOrgName());
                if (StringUtil.isValid(splittedTeamName) && adAdminGroupName.equalsIgnoreCase(splittedTeamName)) {
                    org = o;
                    break;
                }
            }

            if (org == null) {
                s_logger.info("Super admin team not found in database");
                return;
            }

            UserOrgDAO userOrgDao = UserOrgDAOFactory.getUserOrgDAO();
            List<UserOrg> superAdminUserOrgs = userOrgDao.selectJoinedDataByOrgId(org.getOrgId());
            s_logger.info("List of users from super admin team those will be mapped with the new team " + this.teamName);
            for (UserOrg uo : superAdminUserOrgs) {
                // the joined rows carry the member's email, not its user_id
                uo.setUserId(UserDAOFactory.getUserDAO().selectByEmail(uo.getEmail()).getUserId());
                // Used only when a new row is inserted below: true gives status SENT and false
                // gives ACCEPTED.
                boolean hasSentInvitation = userOrgDao.hasSentInvitation(uo.getUserId());
                UserOrg userOrg = userOrgDao.selectByUserIdOrgId(uo.getUserId(), this.orgId);
                // An existing membership is updated to the super-admin role and admin flag instead
                // of being inserted a second time.
                if (userOrg != null) {
                    userOrgDao.updateAdminByUserId(role.getRoleId(), true, userOrg.getUserId(), this.orgId);
                    s_logger.info("User " + userOrg.getEmail() + " role updated to super admin in team " + this.teamName );

                    // When the new team is the super-admin team itself, the invitation status is
                    // left alone; otherwise it is written again with the row's current status,
                    // unless the new team is an IdP group.
                    if (org.getOrgId() != this.orgId) {
                        Org o = orgDao.selectByOrgId(this.orgId);
                        if (!o.isIdpGroup()) {
                            userOrgDao.updateInvitationStatusByUserIdOrgId(userOrg.getInvitationStatus(),userOrg.getUserId(),userOrg.getOrgId());
                        }
                    }
                } else {
                    String invitationStatus = hasSentInvitation ? UserInvitationType.SENT.toString() : UserInvitationType.ACCEPTED.toString();
                    userOrgDao.insert(uo.getUserId(), this.orgId, true, invitationStatus, role.getRoleId());
                    s_logger.info("User " + uo.getUserId() + " mapped to super admin role in team " + this.teamName);
                }
            }
        } catch (Exception e) {
            // One exception, from any lookup or write, stops the whole loop, so the members after
            // it are not processed.
            s_logger.error("Failed to map all super admins with newly created team " + this.teamName + ", due to - " + ExceptionUtil.getDetails(e));
        }
    }
}
