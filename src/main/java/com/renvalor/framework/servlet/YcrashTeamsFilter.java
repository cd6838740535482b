/*
 * Servlet filter that, on every request, checks whether the user stored in the session is still
 * linked to the org stored in the session, looking the pair up through the user-org DAO. When no
 * link row exists it reruns login initialization for that user. Any failure in that check is
 * logged and ignored, and the request is then passed down the chain.
 */
package com.renvalor.framework.servlet;

import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.entity.UserOrg;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupInitManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YcrashTeamsFilter implements Filter{

    private static final Logger s_logger = LogManager.getLogger(YcrashTeamsFilter.class);

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        try {
            HttpServletRequest req = (HttpServletRequest) request;
            // Passing true creates a session when none exists, so a first request gets an empty
            // session with no org or user.
            HttpSession session = req.getSession(Boolean.TRUE);
            if(session == null){
                //NOOP
            }else{
                Org org = (Org) session.getAttribute("org");
                User user = (User) session.getAttribute("user");

                // Both attributes must be present, otherwise there is nothing to check and the
                // request just continues.
                if (org == null || user == null) {
                    //Don't do anything, continue further...
                } else {
                    //if the session's user is not mapped to the session's org, re-initialize the login.
                    UserOrg uo = UserOrgDAOFactory.getUserOrgDAO().selectByUserIdOrgId(user.getUserId(), org.getOrgId());
                    if(uo == null){
                        SignupInitManager.loginInit(user, req);
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in YcrashTeamsFilter - "+ExceptionUtil.getDetails(e));
        }
        // This call sits outside the try, so the chain still runs when the lookup or
        // re-initialization throws.
        filterChain.doFilter(request,response);
    }
}
