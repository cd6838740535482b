package ai.brivetix.security;

import com.renvalor.entity.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Request checks shared by the assistant's servlets.
 */
public final class AuthFilter {

    private AuthFilter() {
    }

    /** True when the caller asks for JSON (AJAX/fetch) rather than a page to be redirected to. */
    public static boolean wantsJsonResponse(HttpServletRequest request) {
        String accept = request.getHeader("Accept");
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))
                || (accept != null && accept.contains("application/json"));
    }

    /** The signed-in user's id, whatever id the request names; the requested id while no user is signed in. */
    public static int userId(HttpServletRequest request, int requested) {
        HttpSession session = request.getSession(false);
        Object user = session == null ? null : session.getAttribute("user");
        return user instanceof User ? ((User) user).getUserId() : requested;
    }
}
