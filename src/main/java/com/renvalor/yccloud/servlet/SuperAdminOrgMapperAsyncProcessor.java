/*
 * Makes one user super admin of every existing team: the SUPER_ADMIN role is read once, then for
 * each team the user's existing team link is updated, or a new accepted link is inserted. It runs
 * synchronously when map is called and reports only through the log.
 */
package com.renvalor.yccloud.servlet;

import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.entity.Role;
import com.renvalor.entity.User;
import com.renvalor.entity.UserInvitationType;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * When the super admin team is created, its creator becomes super admin of every team (the
 * counterpart of AddSuperAdminToTeamAsyncProcessor, which maps all super admins to a new team).
 */
public class SuperAdminOrgMapperAsyncProcessor {
    private static final Logger s_logger = LogManager.getLogger(SuperAdminOrgMapperAsyncProcessor.class);

    private final User user;

    public SuperAdminOrgMapperAsyncProcessor(User user) {
        this.user = user;
    }

    public void map() {
        try {
            Role role = RoleDAOFactory.getRoleDAO().selectByRole(RoleEnum.SUPER_ADMIN.name());
            OrgDAO orgDao = OrgDAOFactory.getOrgDAO();
            UserOrgDAO userOrgDao = UserOrgDAOFactory.getUserOrgDAO();
            // Updating an existing link rather than inserting keeps a repeated run from adding a
            // second link for the same user and team.
            for (Org org : orgDao.selectAll()) {
                UserOrg userOrg = userOrgDao.selectByUserIdOrgId(user.getUserId(), org.getOrgId());
                if (userOrg != null) {
                    userOrgDao.updateAdminByUserId(role.getRoleId(), true, user.getUserId(), org.getOrgId());
                } else {
                    userOrgDao.insert(user.getUserId(), org.getOrgId(), true, UserInvitationType.ACCEPTED.toString(), role.getRoleId());
                }
            }
            s_logger.info("User " + user.getEmail() + " mapped as super admin to all teams");
        } catch (Exception e) {
            s_logger.error("Failed to map super admin " + user.getEmail() + " to all teams: " + ExceptionUtil.getDetails(e));
        }
    }
}
