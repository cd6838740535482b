/*
 * Turns a finished GC analysis into chart image URLs for an API response. buildGraphs first reads
 * the request's graphs flag and colour. It then renders each chart as an XYPlot through
 * JFreeChartBuilder and hands it to writeToStorage, which wraps the plot in a JFreeChart.
 * writeToStorage either uploads a PNG stream to a bucket or writes a local file and returns a
 * servlet URL. All charts from one call share one random UUID, so their file names differ only by
 * graph type. Failures are logged and become a null URL or a null Graphs rather than an exception.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCGraphType;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.diamondgc.reporter.JFreeChartBuilder;
import com.renvalor.diamondgc.runtime.GCRuntimeProfile;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.StringUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

/**
 * 
 * Builds the JFreeChart graph API response.
 *
 */
public class GraphAPIJFreeChartResponseBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(GraphAPIJFreeChartResponseBuilder.class);
	
	/**
	 * Request parameter names read by generateGraphs and generateGraphColor.
	 */
	public static final String GRAPHS_PARAMETER = "graphs", GRAPHS_COLOR_PARAMETER="graphColor";
	public static final String GRAPH_IMG_BUCKET_SUB_FOLDER = "graphs";
	/**
	 * Pixel size used both for the in-memory PNG that is uploaded and for the file written in
	 * enterprise mode.
	 */
	public static final int JFREECHART_WIDTH=1080, JFREECHART_HEIGHT=600;
	/**
	 * Bucket names and public domains come in pairs; the uploaded URL is the domain followed by
	 * the storage path.
	 */
	public static final String GRAPH_IMG_BUCKET = "dumps-graph",GRAPAH_IMG_S3_DOMAIN = "https://graphs.gc-analyzer.example/";
	public static final String GRAPH_IMG_BUCKET_CN = "dumps-graph-cn", GRAPAH_IMG_S3_DOMAIN_CN = "https://graphs.gc-analyzer-cn.example/" ;
	public static final String GRAPH_EXTENSION = "png";
	
	public static boolean generateGraphs(HttpServletRequest request) {
		try {
			String graphParameter = request.getParameter(GRAPHS_PARAMETER);
			// A missing or invalid parameter means no graphs.
			if(!StringUtil.isValid(graphParameter)) {
				return Boolean.FALSE;
			} 
			// Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" give
			// false.
			return Boolean.valueOf(graphParameter);
		}catch(Throwable th) {
			s_logger.error("Failed to determine whether graphs needs to be generated: "+ ExceptionUtil.getDetails(th));
			return Boolean.FALSE;
		}
	}
	
	
	public static Color generateGraphColor(HttpServletRequest request) {
		String graphColorParameter = request.getParameter(GRAPHS_COLOR_PARAMETER);
		// With no colour parameter, the fixed default colour is used.
		if(!StringUtil.isValid(graphColorParameter)) {
			return Color.decode("#1fb5ab");
		}
		try {
			// A leading '#' is added when missing, so "ff0000" becomes "#ff0000" and decodes to
			// pure red; a bad value such as "zz" throws in Color.decode and falls back to the
			// default.
			graphColorParameter = graphColorParameter.substring(0,1).equals("#") ? graphColorParameter : "#"+graphColorParameter; 
			Color color = Color.decode(graphColorParameter);
			return color;
		}catch(Throwable th) {
			return Color.decode("#1fb5ab");
		}
	}
	
	/**
	 * Builds a graphs urls object; also stores the graph built and acts as a helper method between controller and reporter. 
	 */
	public static Graphs buildGraphs ( GCAnalysisResult result, HttpServletRequest request ) {
		try {
			// Without the graphs flag no chart is built and the caller gets null.
			if (! generateGraphs(request)) { return null; }
			com.renvalor.framework.entity.Runtime runtime = result.getRuntime();
			GCRuntimeProfile of = GCRuntimeProfile.of(runtime);
			Color graphColor = generateGraphColor(request);
			String dateFormat =  HTMLGCReporter.computeXAxisFormat(result.getGcLog()).getJFreeChartFormat();
			String timezone = new HTMLGCReporter().toZoneOffset(result.getGcLog());
			Graphs graphs = new Graphs();
			// One UUID per call ties together the chart files of this analysis.
			UUID uuid = UUID.randomUUID();
			
			XYPlot plot = JFreeChartBuilder.toHeapUsageAfterGCXYPlot ( result, dateFormat, timezone, graphColor, of.getYoungGcLabel(), of.getOldGenLabel() );
			// writeToStorage returns null on failure, so a URL field can be null while the Graphs
			// object is still returned.
			String url = writeToStorage(plot, GCGraphType.HEAP_USAGE_AFTER_GC, uuid, request);
			graphs.setHeapAfterGCGraph(url);
			
			plot = JFreeChartBuilder.toHeapUsageBeforeGCXYPlot (result, dateFormat, timezone, graphColor, of.getYoungGcLabel(), of.getOldGenLabel() );
			url = writeToStorage(plot, GCGraphType.HEAP_USAGE_BEFORE_GC, uuid, request);
			graphs.setHeapBeforeGCGraph(url);
			
			plot = JFreeChartBuilder.buildGCDurationXYPlot(result, dateFormat, timezone, graphColor);
			url = writeToStorage(plot, GCGraphType.GC_DURATION, uuid, request);
			graphs.setGcDurationGraph(url);
			
			// The pause-duration chart is built only when the reporter says it should be shown;
			// otherwise its URL stays unset.
			if ( HTMLGCReporter.displayPauseTimeGraph(result) ) {
				plot = JFreeChartBuilder.buildGCPauseDurationXYPlot(result, dateFormat, timezone, graphColor);
				url = writeToStorage(plot, GCGraphType.GC_PAUSE_DURATION, uuid, request);
				graphs.setGcPauseDurationGCGraph(url);	
			}
			
			return graphs;
		} catch (Exception e) {
			s_logger.error("Failed to build graph: "+ ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Store the Graphs into the storage (AWS S3/local file system)
	 */
	public static String writeToStorage (XYPlot plot, GCGraphType graphType, UUID uuid, HttpServletRequest request ) {
		try {
			JFreeChart jFreeChart = new JFreeChart(graphType.title(), JFreeChart.DEFAULT_TITLE_FONT, plot, true);
			// The file name is the graph type's string form in lower case, a dash, the UUID and
			// ".png".
			String fileName = graphType.toString().toLowerCase()+"-"+uuid+"."+GRAPH_EXTENSION;
			
			// Non-enterprise and enterprise-hosted installs upload to object storage; only other
			// enterprise installs write to the local file system.
			if (! AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted()) { 
				String storageFilePath = StorageUtil.buildS3FilePathWithName(fileName);
				InputStream is =  getJFreeChartImageStream(jFreeChart);
				StorageWriter storageWriter = StorageUtil.getWriter();
				String bucketName = getGraphBucketName();
				String bucketDomain = getGraphBucketDomain();
				boolean isUploaded = storageWriter.upload(bucketName, storageFilePath, is, "image/png");
				// A failed upload yields null instead of a URL.
				return isUploaded ? bucketDomain + storageFilePath : null;
				
			} else {  // If this is running in enterprise mode, store it in file system.
				String filePath = FileUtil.generateGraphImageEnterpriseFilePath(fileName, GRAPH_IMG_BUCKET_SUB_FOLDER);
				writeJFreeChart(filePath, jFreeChart);
				// The local file is served back through the /graph-image endpoint, with the file
				// name as the p parameter, under the prefix derived from the current request.
				return ShareURLUtil.urlPrefix(request)+ "/graph-image" + "?"+"p"+"="+fileName;
			}
			
		}catch(Throwable th) {
			s_logger.error("Failed to store graph: " + ExceptionUtil.getDetails(th));
			return null;
		}
	}
	
	private static void writeJFreeChart (String filePath, JFreeChart jFreeChart ) {
		try {
			File file = new File(filePath);
			// Parent folders are created first so that saving into a new directory does not fail.
			FileUtil.createDirectory( file.getParent() );
			ChartUtilities.saveChartAsJPEG(file, jFreeChart, JFREECHART_WIDTH, JFREECHART_HEIGHT);
		} catch (Throwable th) {
			s_logger.error("Failed to write to file "+ ExceptionUtil.getDetails(th));
		}
	}
	
	private static InputStream getJFreeChartImageStream(JFreeChart jfreeChart) {
		 InputStream is = null;
		 try {
			 // Renders the chart at the fixed size and PNG-encodes it into memory; on any error
			 // the method logs and returns null.
			 BufferedImage objBufferedImage = jfreeChart.createBufferedImage(JFREECHART_WIDTH, JFREECHART_HEIGHT);
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 ImageIO.write(objBufferedImage, "png", baos);
			 byte[] buffer = baos.toByteArray();
			 is = new ByteArrayInputStream(buffer);
			 return is;
		 }catch(Throwable th) {
			 s_logger.error("Failed to get chart image from JFreeChart API "+ ExceptionUtil.getDetails(th));
		 }
		 return is;
	}
	
	private static String getGraphBucketName () {
		 // Both bucket helpers branch on the same ChinaUtil check, so the name and domain always
		 // come from one pair.
		 if (ChinaUtil.isChinese()) { return GRAPH_IMG_BUCKET_CN; }
		 else { return GRAPH_IMG_BUCKET; }
	}
	
	private static String getGraphBucketDomain () {
		 if (ChinaUtil.isChinese()) { return GRAPAH_IMG_S3_DOMAIN_CN; }
		 else { return GRAPAH_IMG_S3_DOMAIN; }
	}

}
