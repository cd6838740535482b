/*
 * Gates requests in a servlet filter chain when the offering is free and the instance is a
 * dashboard or receiver; in any other deployment requests pass straight through. A request with an
 * srId parameter is checked against a share record whose id is decrypted from that parameter. A
 * request without one must carry an ou parameter that decrypts to the session org's id. The checks
 * read the session attributes user and org and route most refusals to an error page. The rest of
 * the chain runs only when a check returns true.
 */
package com.renvalor.framework.servlet;

import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.util.AESUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.yccloud.dao.YCReportDAO;
import com.renvalor.yccloud.dao.YCShareReportDAO;
import com.renvalor.yccloud.entity.Report;
import com.renvalor.yccloud.entity.ShareReport;
import com.renvalor.yccloud.entity.ShareReportType;

import java.io.IOException;
import java.util.stream.Stream;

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

public class YCShareReportFilter implements Filter {

	private static final Logger s_logger = initLogger();

	public static Logger initLogger() {
		try {
			return LogManager.getLogger(YCShareReportFilter.class);
		} catch (Throwable e) {
			LCFilter.validateUploadDirSet();
			return null;
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain filterChain)
			throws IOException, ServletException {
		// The flag starts false, so a refusal or any exception leaves the chain uncalled; the
		// finally block is the single place that reads it.
		boolean isContinue = Boolean.FALSE;
		final HttpServletRequest request = (HttpServletRequest) req;
		final HttpServletResponse response = (HttpServletResponse) res;
		try {
			if (AppOffering.isFree() && (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance())) {

				String shareId = request.getParameter("srId");
				if (StringUtil.isValid(shareId)) {
					isContinue = loadShareReportPage(request, response, shareId);
				} else {
					isContinue = isOUMatch(request, response);
				}
			} else {
				isContinue = Boolean.TRUE;
			}
		} catch (Exception e) {
			// Failures are only logged here, so the response stays in whatever state the checks
			// left it.
			s_logger.error("Failed to check the request for instance - " + ExceptionUtil.getDetails(e));
		} finally {
			if (isContinue) {
				filterChain.doFilter(request, response);
			}
		}
	}

	private boolean loadShareReportPage(final HttpServletRequest request, final HttpServletResponse response,
			final String shareReportId) {
		try {
			// The share id is Base64 text wrapped in AES; plaintext that does not parse as an int
			// throws and is refused through the catch block below.
			final int deCryptShareId = Integer
					.valueOf(AESUtil.decrypt(CodecUtil.base64Decode(shareReportId), "AES_KEY_PLACEHOLDER"));

			ShareReport shareReportData = new YCShareReportDAO().selectByReportShareId(deCryptShareId);
			if (shareReportData == null) {
				UserErrorUtil.routeToErrorPage("Access Denied!", request.getServletContext(), request, response,
						App.YC);
				return Boolean.FALSE;
			} else {

				HttpSession session = request.getSession();
				User loggedInUser = (User) session.getAttribute("user");

				String reportType = shareReportData.getSharingType();

				// A share of type AnyOne is allowed whether or not a user is logged in. A sharing
				// type that is not in the enum makes valueOf throw, which ends in the catch block.
				if ((loggedInUser == null) && (ShareReportType.AnyOne == ShareReportType.valueOf(reportType))
						|| (ShareReportType.AnyOne == ShareReportType.valueOf(reportType))) {
					return Boolean.TRUE;
				}

				// Every other sharing type needs a logged-in user.
				if (loggedInUser == null) {
					UserErrorUtil.routeToErrorPage("Sorry, your session has expired. ", request.getServletContext(),
							request, response, App.YC);
					return Boolean.FALSE;
				}

				String existingEmailIds = shareReportData.getEmailAddress();

				// With no stored email list, the visitor is let in only if the report belongs to
				// the session org, and their email is then stored on the share.
				if (!StringUtil.isValid(existingEmailIds)) {
					Report reportData = new YCReportDAO().selectByReportId(shareReportData.getYcReportId());
					Org orgUser = (Org) request.getSession().getAttribute("org");
					if (orgUser == null) {
						UserErrorUtil.routeToErrorPage("Sorry, your session has expired. ",
								request.getServletContext(), request, response, App.YC);
						return Boolean.FALSE;
					}
					if (reportData.getOrgId() != orgUser.getOrgId()) {
						UserErrorUtil.routeToErrorPage("Access Denied!", request.getServletContext(), request, response,
								App.YC);
						return Boolean.FALSE;
					}
					updateAccessList(shareReportData, loggedInUser, deCryptShareId);
					// the user was just added to the access list
					return Boolean.TRUE;
				}

				// A logged-in user who is not on a non-empty list falls through to the final false
				// without being routed to an error page.
				if (isEmailInList(existingEmailIds, loggedInUser.getEmail())) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to load the shared RCA report page - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	private static boolean isEmailInList(final String emailIds, final String email) {
		if (emailIds == null || email == null) {
			return false;
		}
		final String target = email.trim();
		return Stream.of(emailIds.split(",")).map(String::trim).anyMatch(target::equals);
	}

	/**
	 * A missing org in the session or an undecodable ou value throws to the caller, which in
	 * doFilter means the request is refused without an error page.
	 */
	public static boolean isOUMatch(HttpServletRequest request, HttpServletResponse response)
			throws NumberFormatException, Exception {

		String ou = request.getParameter("ou");
		final int deCryptOu = Integer
				.valueOf(AESUtil.decrypt(CodecUtil.base64Decode(ou), "AES_KEY_PLACEHOLDER"));
		Org orgUser = (Org) request.getSession().getAttribute("org");

		if (deCryptOu != orgUser.getOrgId()) {
			UserErrorUtil.routeToErrorPage("Access Denied!", request.getServletContext(), request, response, App.YC);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	public static void updateAccessList(ShareReport shareReportData, User loggedInUser, int sharedId) {

		if (shareReportData.getEmailAddress() == null || shareReportData.getEmailAddress().equals("")) {
			new YCShareReportDAO().updateEmailIdBySharedId(loggedInUser.getEmail(), sharedId);
			return;
		}

		String existingEmailIds = shareReportData.getEmailAddress();
		if (existingEmailIds != null) {
			String existingEmailIdArr[] = existingEmailIds.trim().split(",");

			String[] result = Stream.concat(Stream.of(existingEmailIdArr), Stream.of(loggedInUser.getEmail()))
					.distinct().toArray(String[]::new);

			String combinedEmailIdString = String.join(",", result);
			new YCShareReportDAO().updateEmailIdBySharedId(combinedEmailIdString, sharedId);
		}
	}
}
