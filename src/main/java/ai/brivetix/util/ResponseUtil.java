/*
 * Writes the assistant's JSON replies: sendJsonResponse sets the status and the headers, then
 * serializes a map with one shared Gson instance. writeJsonError builds the fixed
 * success/code/message shape on top of it.
 */
package ai.brivetix.util;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the assistant's JSON responses.
 */
public final class ResponseUtil {
    private static final Gson gson = new Gson();

    private ResponseUtil() {
    }

    public static void sendJsonResponse(HttpServletResponse response, int status, Map<String, Object> data)
            throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        // Must come before getWriter, because the servlet writer takes its encoding when it is
        // first obtained.
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(gson.toJson(data));
    }

    public static void writeJsonError(HttpServletResponse response, int status, String code, String message)
            throws IOException {
        // A LinkedHashMap keeps the keys in the order success, code, message in the serialized
        // JSON.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("success", false);
        data.put("code", code);
        data.put("message", message);
        sendJsonResponse(response, status, data);
    }
}
