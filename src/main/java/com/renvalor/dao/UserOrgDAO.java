/*
 * Declares the user_org operations that each database form implements. It also adds two default
 * methods, built only from those operations, so every form shares them. hasSentInvitation reads
 * the user's rows through selectByUserId. updateRole finds a row by its id through selectAll and
 * writes it back through updateAdminByUserId, so both behave the same whichever implementation the
 * factory returned.
 */
package com.renvalor.dao;

import java.util.List;

import com.renvalor.entity.Org;
import com.renvalor.entity.UserInvitationType;
import com.renvalor.entity.UserOrg;

/**
 * The user_org table (users in teams): MySQL, Postgres and resident (H2) forms.
 */
public interface UserOrgDAO {
    void insert(UserOrg userOrg);
    void insert(int userId, int orgId, boolean isOrgAdmin, String invitationStatus, int roleId);
    List<UserOrg> selectByUserId(int userId);
    List<Org> selectJoinedDataByUserId(int userId);
    Org selectJoinedLatestDataByUserId(int userId);
    Org selectJoinedDataByAPIKey(String apiKey);
    Org selectJoinedDataByAPIKeyAndOrgId(String apiKey, int org_id);
    List<UserOrg> selectByOrgId(int orgId);
    List<UserOrg> selectAll();
    List<UserOrg> selectJoinedDataByUser(int orgId);
    List<UserOrg> selectJoinedDataByUserEmail(int orgId, String emailId);
    List<UserOrg> selectJoinedDataByOrgId(int orgId);
    List<UserOrg> selectJoinedDataByUserOrgId(int userId,int orgId);
    List<UserOrg> selectJoinedDataByUserOrg(int userId);
    List<UserOrg> selectJoinedDataByUserOrg();
    Org selectJoinedDataByUserIdOrgId(int userId, int orgId);
    List<UserOrg> selectJoinedDataByAdminUser(int orgId, int roleId);
    int findTotalAdminCountByUser(int orgId, int roleId);
    UserOrg selectByUserIdOrgId(int userId, int orgId);
    UserOrg selectByUserRole(int userId, int roleId);
    List<Org> selectAllJoinedDataByUserId(int userId);
    List<Org> selectOrgDataByUserAndRole(int userId);
    List<Org> selectIdpOrgDataByUserAndRole(int userId, int roleId);
    List<Org> selectOrgDataByUserIdOnDashboard(int userId);
    List<Org> selectAllJoinedDataByOrgName(String orgName);
    UserOrg selectByAdminForSpecificOrg(int userId, int orgId, int roleId);
    int updateAdminByUserId(int roleId, boolean isOrgAdmin, int userId, int orgId);
    int updateOrgIdByUserId(int orgId, int userId);
    int updateInvitationStatusByUserId(String invitationStatus, int userId);
    int updateInvitationStatusByUserIdOrgId(String invitationStatus, int userId, int orgId);
    void delete();
    void deleteByUserIdOrgId(int userId, int orgId);
    void deleteByOrgId(int orgId);
    void deleteByUserId(int userId);
    List<UserOrg> selectAllByCreatedByAndInvitationStatus(int createdBy);
    List<UserOrg> selectAllByOrgIdAndInvitationStatus(int orgId);
    List<Integer> selectAllOrgIdsWhereUserNotMatch(int userId);
    List<Integer> selectAllSuperAdmin(int roleId);
    List<Integer> selectAllOrgIdsWhereUserNotSuperAdmin(int roleId);
    int getTotalUsersByRole(int orgId, int roleId);

    /** True when one of the user's team rows is still an invitation sent and not accepted. */
    default boolean hasSentInvitation(int userId) {
        // Stops at the first SENT row. A user with no rows, or whose lookup failed and gave an
        // empty list, counts as having none.
        for (UserOrg userOrg : selectByUserId(userId)) {
            // Calling equals on the constant makes a null status a plain non-match.
            if (UserInvitationType.SENT.toString().equals(userOrg.getInvitationStatus())) {
                return true;
            }
        }
        return false;
    }

    /** Sets the role of the user_org row userOrgId; its admin flag stays as it is. */
    default void updateRole(int roleId, int userOrgId) {
        // There is no select by userOrgId, so every row is loaded and scanned; the cost grows with
        // the whole table.
        for (UserOrg userOrg : selectAll()) {
            if (userOrg.getUserOrgId() == userOrgId) {
                // The row's own isOrgAdmin is passed back unchanged. The write is keyed by userId
                // and orgId, not by userOrgId.
                updateAdminByUserId(roleId, userOrg.isOrgAdmin(), userOrg.getUserId(), userOrg.getOrgId());
                // The first match wins. If no row has that userOrgId, nothing is written and no
                // error is raised.
                return;
            }
        }
    }
}
