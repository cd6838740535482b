/*
 * Prepares the session of a signed-in user by storing the user and choosing the team to show. The
 * team is the last visited one, else the default one, else the most recently joined one, each
 * tried only when the earlier step found nothing.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.renvalor.dao.UserOrgDAO;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;

/**
 * Sets up the session of a user who has just signed in: the user and their team (org).
 */
public class SignupInitManager {

	public static void loginInit(User user, HttpServletRequest request) {
		HttpSession session = request.getSession(true);
		session.setAttribute("user", user);
		session.removeAttribute("apiKey");
		// Earlier api key and team entries are removed first so none of them outlives this
		// sign-in.
		session.removeAttribute(CloudUtil.ORG);
		CloudUtil.setOrgInSession(getUserOrgData(user), request);
	}

	/** The user's team: the last one visited, else the default one, else the one joined last. */
	public static Org getUserOrgData(User user) {
		UserOrgDAO dao = UserOrgDAOFactory.getUserOrgDAO();
		Org org = null;
		if (user.getLastVisitedOrgId() > 0) {
			org = dao.selectJoinedDataByUserIdOrgId(user.getUserId(), user.getLastVisitedOrgId());
		}
		if (org == null && user.getDefaultOrgId() > 0) {
			org = dao.selectJoinedDataByUserIdOrgId(user.getUserId(), user.getDefaultOrgId());
		}
		if (org == null) {
			org = dao.selectJoinedLatestDataByUserId(user.getUserId());
		}
		return org;
	}
}
