/*
 * Restores a logged-in user from a persistent "REMEMBER_ME" cookie before each request goes on.
 * When the session has no "user" attribute, the cookie value is looked up through the user DAO.
 * The matching record is stored in the session only if its stored cookie id equals the cookie
 * exactly. A cookie that matches no record is cleared. Any failure is logged, and the request
 * always continues down the chain.
 */
package com.renvalor.framework.servlet;

import com.renvalor.dao.UserDAO;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RememberMeFilter implements Filter {

    /**
     * Built through initLogger, so a failure to obtain the logger runs
     * LCFilter.validateUploadDirSet instead of failing class loading; the field is then null.
     */
    private static final Logger logger = initLogger();

    public static Logger initLogger() {
        try {
            return LogManager.getLogger(RememberMeFilter.class);
        }
        catch (Throwable t) {
            LCFilter.validateUploadDirSet();
        }
        return null;
    }

    /**
     * The chain call sits in finally, so lookup or database errors never block the request; they
     * only leave the session without a user. A cookie whose record holds a different cookie id is
     * left in place, and the session stays anonymous.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        try {
            HttpServletRequest req = (HttpServletRequest)request;
            HttpServletResponse res = (HttpServletResponse)response;
            // Boolean.TRUE unboxes to true, so a session is created when none exists; the same
            // session is read again on the next line.
            HttpSession session = req.getSession(Boolean.TRUE);
            User user = (User)req.getSession(Boolean.TRUE).getAttribute("user");
            if (user == null) {
                String cookieId = SignupUtil.getCookieValue(req, "REMEMBER_ME");
                if (cookieId != null) {
                    UserDAO userDao = UserDAOFactory.getUserDAO();
                    User userData = userDao.selectByCookieId(cookieId);
                    if(userData != null){
                        if(cookieId.equals(userData.getCookieId())){
                            session.setAttribute("user", userData);
                        }
                    }else{
                        removeCookie(res);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.error("Failed in RememberMeFilter" + ExceptionUtil.getDetails(e));
        }
        finally {
            filterChain.doFilter(request, response);
        }
    }

    /**
     * Called only when the cookie value matches no stored user, so that the browser stops sending
     * it.
     */
    public static void removeCookie(HttpServletResponse response){
        SignupUtil.addCookie(response, null, 0);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }
}
