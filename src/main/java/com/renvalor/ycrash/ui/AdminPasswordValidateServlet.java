/*
 * Answers a password check over GET or POST with a JSON Response whose status says whether the
 * password parameter was accepted; the check itself is done by
 * DeleteRCAReportServlet.vaildatePassword.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.api.DeleteRCAReportServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdminPasswordValidateServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(AdminPasswordValidateServlet.class);

	public static final String PASSWORD = "password";

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		doProcess(req, res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		doProcess(req, res);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse servletResponse) throws IOException, ServletException {
		PrintWriter out = servletResponse.getWriter();
		Response response = new Response();
		try {
			String password = request.getParameter(PASSWORD);
			validatePassword(response, password);
		} catch (Exception e) {
			s_logger.error("Failed in doProcess :" + ExceptionUtil.getBriefDetails(e));
		} finally {
			out.print(new Gson().toJson(response));
			out.flush();
		}
	}

	/**
	 * The same Response goes to the delegate and then receives its Boolean result. Any exception
	 * from the delegate sets status to false instead of leaving this method.
	 */
	public static void validatePassword(Response response, String password) {
		try {
			Boolean vaildatePassword = DeleteRCAReportServlet.vaildatePassword(password, response);
			response.setStatus(vaildatePassword);
		} catch (Exception e) {
			s_logger.error("Failed in validatePassword: " + ExceptionUtil.getBriefDetails(e));
			response.setStatus(Boolean.FALSE);
			return;
		}
	}
}
