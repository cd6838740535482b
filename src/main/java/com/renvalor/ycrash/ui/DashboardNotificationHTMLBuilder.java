/*
 * Renders each notification rule as one HTML panel and joins the panels in list order. Each panel
 * has a status toggle, the host, app and tag filters, up to two endpoints plus a "more" link, and
 * edit and delete links whose onclick handlers get the Base64-encoded rule id. Rule text is
 * encoded twice: HTML-content encoding for visible text and JavaScript-attribute encoding for
 * values passed into onclick calls.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.NotificationType;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardNotificationHTMLBuilder {

	private static final Logger s_logger = LogManager.getLogger(DashboardNotificationHTMLBuilder.class);

	/*
	 * Generate and return Notification Panels
	 */
	public static String buildNotificationPanels(List<NotificationRule> notificationDetails) {
		// The whole loop sits in one try, so a single failing rule, such as one with a null status
		// or id, discards every panel built so far and the method returns "".
		try {

			if (notificationDetails == null || notificationDetails.size() == 0) {
				return "";
			}

			StringBuilder buff = new StringBuilder();
			int count = 1;
			for (int i = 0; i < notificationDetails.size(); i++) {

				// The id is encoded once and reused by the toggle, edit and delete handlers, so
				// all three target the same rule.
				String encodedId = CodecUtil.base64Encode(notificationDetails.get(i).getId().toString());

				// The button id comes from the loop index, for example "isActive0". The same
				// "#isActive"+i selector is passed to performCRUD and editNotification to find the
				// button. data-report-id holds the opposite of the current status.
				String isActive = notificationDetails.get(i).getStatus().equals("true")
						? "<button class=\"btn-toggle btn-toggled-on\" id=\"isActive" + i
								+ "\" data-report-id=\"false\" aria-hidden=\"true\" onclick=\"performCRUD('STATUS', '"
								+ encodedId + "', '#isActive" + i + "')\" ></button>"
						: "<button class=\"btn-toggle\" id=\"isActive" + i
								+ "\" data-report-id=\"true\" aria-hidden=\"true\" onclick=\"performCRUD('STATUS', '"
								+ encodedId + "', '#isActive" + i + "')\"></button>";

				// A status that is neither "true" nor "false" gets the off toggle but no blur.
				String blurClass = notificationDetails.get(i).getStatus().equals("false") ? "disabledBlur" : "";

				// Computing values for HTML Context
				boolean hasAppName = StringUtil.isValid(notificationDetails.get(i).getApp());
				// Each filter value gets two encodings: forHtmlContent for the paragraph text and
				// forJavaScriptAttribute for the quoted editNotification argument. An invalid
				// value becomes "" in both, and its paragraph gets the extra "empty" class.
				String appName = hasAppName ? SecurityUtil.forHtmlContent(notificationDetails.get(i).getApp()) : "";
				String appNameJSAttr = hasAppName
						? SecurityUtil.forJavaScriptAttribute(notificationDetails.get(i).getApp())
						: "";

				boolean hasTags = StringUtil.isValid(notificationDetails.get(i).getTags());
				String tags = hasTags ? SecurityUtil.forHtmlContent(notificationDetails.get(i).getTags()) : "";
				String tagsJSAttr = hasTags
						? SecurityUtil.forJavaScriptAttribute(notificationDetails.get(i).getTags())
						: "";

				boolean hasHostName = StringUtil.isValid(notificationDetails.get(i).getHost());
				String host = hasHostName ? SecurityUtil.forHtmlContent(notificationDetails.get(i).getHost()) : "";
				String hostJSAttr = hasHostName
						? SecurityUtil.forJavaScriptAttribute(notificationDetails.get(i).getHost())
						: "";

				// The endpoint list is flattened through its toString and then encoded for the
				// data-notification-list attribute and for the createEmails and editNotification
				// arguments.
				String endPointsAttr = SecurityUtil.forHtmlAttribute(String.valueOf(notificationDetails.get(i).getEndPoints()));
				String endPointsJSAttr = SecurityUtil
						.forJavaScriptAttribute(String.valueOf(notificationDetails.get(i).getEndPoints()));

				buff.append("<div class=\"box box-notification " + blurClass + "\" id='" + i + "'>\n")
						.append(isActive).append("\t<div class=\"info\">\n")
						.append("\t\t<p class=\"host tooltip-trigger" + (hasHostName ? "" : " empty") + "\">\n")
						.append("\t\t<span class=\"icon-container\"></span>\n").append(host).append("\t\t</p>\n")
						.append("\t\t<span class=\"tooltip\" data-p=\"bottom-start\" data-o-s=\"-28\" data-theme=\"tooltip-notification\">Device IP address</span>\n")
						.append("\t\t<p class=\"app tooltip-trigger" + (hasAppName ? "" : " empty") + "\">\n")
						.append("\t\t<span class=\"icon-container\"></span>\n").append(appName)
						.append("\t\t</p>\n")
						.append("\t\t<span class=\"tooltip\" data-p=\"bottom-start\" data-o-s=\"-28\" data-theme=\"tooltip-notification\">Application name</span>\n")
						.append("\t\t<p class=\"tag tooltip-trigger" + (hasTags ? "" : " empty") + "\">\n")
						.append("\t\t<span class=\"icon-container\"></span>\n").append(tags).append("\t\t</p>\n")
						.append("\t\t<span class=\"tooltip\" data-p=\"bottom-start\" data-o-s=\"-28\" data-theme=\"tooltip-notification\">Tags</span>\n")
						.append("\t</div>\n").append("\t<div class=\"people\">\n")
						.append("\t    <p>EndPoint:</p>\n").append("\t\t\t<ul class=\"notification-list\">\n");

				for (int j = 0; j < notificationDetails.get(i).getEndPoints().size(); j++) {

					// A comma follows every item except index 1 when there are several endpoints.
					// With ["a","b","c"] the items render as "a," and "b", followed by "+ 1 more".
					// A single endpoint gets no comma.
					buff.append("\t\t\t<li>").append(
							SecurityUtil.forHtmlContent(notificationDetails.get(i).getEndPoints().get(j))
									+ (notificationDetails.get(i).getEndPoints().size() > 1 && j != 1 ? "," : ""))
							.append("\t\t\t\t</li>\n");
					// Show only the first two end points, the rest go behind a "more" link
					if (j == 1 && notificationDetails.get(i).getEndPoints().size() - 2 != 0) {
						// The count is size minus 2, so five endpoints show "+ 3 more". With
						// exactly two endpoints no link is added, and the loop ends on its own.
						buff.append("\t\t\t<li class=\"more\">")
								.append("\t\t\t\t\t+ <a href=\"#modal-notification-list\" id=\"emails"+ j +"\" rel=\"modal:open\" data-notification-list=\""
										+ endPointsAttr
										+ "\" onclick=\"createEmails('" + endPointsJSAttr
										+ "')\">"
										+ (notificationDetails.get(i).getEndPoints().size() - 2) + " more"
										+ "</a>")
								.append("\t\t\t\t</li>\n");
						break;
					}

				}
				// A non-null type other than EMAIL opens the webhook edit modal, while a null type
				// or EMAIL opens the notification modal. A null type reaches editNotification and
				// deleteNotification as the text "null".
				buff.append("\t\t\t</ul>\n").append("\t</div>\n").append("\t<div class=\"options\">\n")
						.append("\t    <a class=\"btn-edit\" href=\"#"
								+ (notificationDetails.get(i).getNotificationType() != null
										&& notificationDetails.get(i).getNotificationType() != NotificationType.EMAIL
												? "modal-edit-webhook"
												: "modal-edit-notification")
								+ "\" rel=\"modal:open\" data-notification-list=\""
								+ endPointsAttr
								+ "\" onclick=\"editNotification('" + encodedId + "', '" + hostJSAttr + "', '"
								+ appNameJSAttr + "', '" + tagsJSAttr
								+ "', '" + endPointsJSAttr + "', '"
								+ ("#isActive" + i) + "', '"
								+ notificationDetails.get(i).getNotificationType() + "')\"></a>\n")
						.append("\t    <a class=\"btn-delete\" href=\"#modal-delete-notification\" rel=\"modal:open\" onclick=\"deleteNotification('"
								+ encodedId + "', '" + notificationDetails.get(i).getNotificationType()
								+ "')\"></a>\n")
						.append("\t</div>\n").append("</div>\n");
			}

			return buff.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build Notification Panels: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

}
