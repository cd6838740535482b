/*
 * Returns the notification rules as JSON for GET and POST alike. doProcess first calls
 * YCNotificationServlet.convertOldToNewRule, then reads every rule through
 * YCNotificationLSDAO.selectAll. Each rule is mapped to a trimmed object holding id,
 * filterCriteria, channels and status. The JSON is printed in the finally block, so a body is
 * written on every path.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.dao.YCNotificationLSDAO;
import com.renvalor.ycrash.entity.notification.Channel;
import com.renvalor.ycrash.entity.notification.ChannelType;
import com.renvalor.ycrash.entity.notification.NotificationEntity;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardNotificationServlet  extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(DashboardNotificationServlet.class);

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public static void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		JSONObject jsonResponse = new JSONObject();
		Response res = new Response();

		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");

		PrintWriter out = response.getWriter();
		new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

		try {
			// This runs before selectAll, so an exception here skips the read and goes straight to
			// the catch.
			YCNotificationServlet.convertOldToNewRule(request);
			// Get the notifications
			List<NotificationEntity> notifications = new YCNotificationLSDAO().selectAll(request);

			JSONArray jsonArray = new JSONArray();

			for (NotificationEntity data : notifications) {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("id", data.getId());

				// Only getting the required JSON fields
				JSONObject filterCriteriaObject = new JSONObject();
				// Only app, host and tags are copied. org.json drops a key whose value is null, so
				// a null app or host is left out, whereas an invalid tags value is sent as "".
				filterCriteriaObject.put("app", data.getFilterCriteria().getApp());
				filterCriteriaObject.put("host", data.getFilterCriteria().getHost());
				String tags = data.getFilterCriteria().getTags();
				filterCriteriaObject.put("tags", StringUtil.isValid(tags) ? tags : "");

				jsonObject.put("filterCriteria", filterCriteriaObject);

				JSONArray channelsArray = new JSONArray();
				// A null channel list yields an empty "channels" array rather than a missing key.
				// Every channel gets channelType and endPoint, GOOGLE_CHAT adds message, and EMAIL
				// adds emailAddress, subject and body.
				List<Channel> channelsList = data.getChannels();
				if (channelsList != null) {
					for (Channel channel : channelsList) {
						JSONObject channelObject = new JSONObject();
						channelObject.put("channelType", channel.getChannelType().toString());
						channelObject.put("endPoint", channel.getEndPoint());
						if(channel.getChannelType() == ChannelType.GOOGLE_CHAT) {
							channelObject.put("message", channel.getMessage());
						}
						if(channel.getChannelType() == ChannelType.EMAIL) {
							channelObject.put("emailAddress", channel.getEmailAddress());
							channelObject.put("subject", channel.getSubject());
							channelObject.put("body", channel.getBody());
						}
						channelsArray.put(channelObject);
					}
				}

				jsonObject.put("channels", channelsArray);
				jsonObject.put("status", data.getStatus());
				jsonArray.put(jsonObject);
			}
			
			jsonResponse.put("notifications", jsonArray);

			res.setStatus(Boolean.TRUE);

		} catch (Exception e) {
			s_logger.error("Failed to get notifications: " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage("Failed to get notifications");
			return;
		} finally {
			// The return in the catch still passes through here. After a failure "notifications"
			// was never put, so the body printed is "{}".
			out.print(jsonResponse.toString());
			out.flush();
		}

	}

}
