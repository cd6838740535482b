/*
 * Returns one thread from a session-stored analysis as JSON. doProcess looks up the analysis by
 * the dumpId parameter, finds the thread by the tId parameter and serializes it. The Gson comes
 * from createGsonWithPatternRegexSupport, which adds adapters that write LocalDateTime and Pattern
 * values as strings when the runtime check reports Java 20 or above. Error messages are written as
 * plain text lines even though the content type is already set to JSON.
 */
package com.renvalor.fastthread.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.GsonSerializationDeserialization;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadDetailsServlet extends HttpServlet
{
	private static final Logger s_logger = LogManager.getLogger(ThreadDetailsServlet.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		doProcess(request, response);
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		doProcess(request, response);
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		try {
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			
			String threadDumpId = request.getParameter("dumpId");
			// Integer.valueOf throws NumberFormatException for a missing or non-numeric dumpId,
			// which the catch below only logs.
			AnalysisResult result = SessionReportManager.getAnalysisResultFromSession(request, Integer.valueOf(threadDumpId));
			if(result == null) {
				writer.println("Error. Sorry, couldn't handle your request!");
				return;
			}
			
			String threadId = request.getParameter("tId");
			if(threadId == null) {
				writer.println("Error. Sorry, inappropriate request!!");
				return;
			}
			
			FThread thread = ThreadUtil.findThread(result.getThreadDump(), threadId);
			
			String jsonString = createGsonWithPatternRegexSupport().toJson(thread);
			// The full JSON of the thread is logged at info level on every request.
			s_logger.info(jsonString);
			writer.print(jsonString);
			
		}
		catch (Exception e) {
			s_logger.error("Failed in doProcess :" + ExceptionUtil.getBriefDetails(e));
		}
	}

    /**
     * Returns the custom Gson only when isJava20AboveVersion is true; otherwise, or if building it
     * throws, a default Gson is returned. LocalDateTime is written via its toString, and a Pattern
     * compiled from "a+b" is written as the string "a+b".
     */
    public static Gson createGsonWithPatternRegexSupport() {
		try {
			if (GsonSerializationDeserialization.isJava20AboveVersion()) {
				Gson gson = new GsonBuilder()
						.registerTypeAdapter(LocalDateTime.class,
								(JsonSerializer<LocalDateTime>) (src, typeOfSrc, context) -> new JsonPrimitive(src.toString()))
						.registerTypeAdapter(Pattern.class, new JsonSerializer<Pattern>() {
							@Override
							public JsonElement serialize(Pattern src, Type typeOfSrc, JsonSerializationContext context) {
								return new JsonPrimitive(src.pattern());
							}
						}).create();
				return gson;
			}
		}
		catch (Exception e) {
			s_logger.error("Failed in createGsonWithPatternRegexSupport: " + ExceptionUtil.getBriefDetails(e));
		}
	    return new GsonBuilder().create();
    }
}
