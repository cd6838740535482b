/*
 * Lets a dump that is already on disk go through the heap analysis: doPost takes its path from the
 * request's location attribute, unzips it when it ends in .zip, analyses it, returns the JSON and
 * passes the JSON to CalendarIncidentBuilder.createHDDetails. A plain client POST carries no such
 * attribute and falls through to the parent class.
 */
package com.renvalor.ycrash.api;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Heap dump receiver for a dump that is already stored (a bundle's heap dump): the request
 * attribute "location" names the zipped dump, which is unpacked beside it and analysed as
 * YCReceiverServletHeap analyses a posted one. Without that attribute it is YCReceiverServletHeap.
 */
public class YCReceiverServletHeap2 extends YCReceiverServletHeap {

	private static final Logger s_logger = LogManager.getLogger(YCReceiverServletHeap2.class);

	public static final String LOCATION = "location";
	public static final String ZIP = ".zip";

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String location = (String) request.getAttribute(LOCATION);
		if (location == null) {
			super.doPost(request, response);
			return;
		}
		try {
			AcceptType acceptType = BaseAPIServlet.acceptType(request);
			AuthData authData = BaseAPIServlet.isAuthorized(request, response, acceptType, getXMLRootElement());
			if (!authData.isAuthorized()) {
				return;
			}
			// Example: "/data/x/heapdump.hprof.zip" is unpacked to "/data/x/heapdump.hprof" and
			// that path is analysed; any other location is analysed as it stands.
			String dumpPath = location.endsWith(ZIP) ? unzip(location) : location;
			HDMetaData metadata = new HDMetaData(dumpPath, request);
			// The file name given to the analysis is the last path element of the dump file.
			FileIdentifier fid = new FileIdentifier(dumpPath, new File(dumpPath).getName(), null);
			String json = analyze(fid, request, response, authData, metadata);
			// A null result writes nothing here, leaving the response to whatever analyze did; the
			// JSON is sent before the incident details are built.
			if (json != null) {
				HttpResponseUtil.writeResponse(response, json, acceptType);
				CalendarIncidentBuilder.createHDDetails(metadata, json, request, response);
			}
		} catch (Throwable e) {
			// Throwable is caught, so errors such as running out of memory on a large dump also
			// become an error response.
			s_logger.error("Failed to analyze the stored heap dump " + location + ": " + ExceptionUtil.getDetails(e));
			APIServlet.writeErrorResponse(response, e, "Failed to handle the request", BaseAPIServlet.acceptType(request), HH_XML_ROOT_ELEMENT);
		}
	}

	/** Unpacks the first entry of the zip beside it; returns the unpacked file's path. */
	private static String unzip(String zipPath) throws IOException {
		// The target name is the zip path without .zip; the entry's own name is never used, and an
		// existing file at the target is overwritten.
		File target = new File(zipPath.substring(0, zipPath.length() - ZIP.length()));
		try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zipPath))) {
			// Only the first entry is read; any later entries are ignored.
			ZipEntry entry = in.getNextEntry();
			if (entry == null) {
				throw new IOException("Empty heap dump zip: " + zipPath);
			}
			try (OutputStream out = new FileOutputStream(target)) {
				in.transferTo(out);
			}
		}
		return target.getPath();
	}
}
