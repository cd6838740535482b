/*
 * Turns thread-dump analysis results into HTML fragments and chart-series text for the thread
 * report pages. buildThreadsCount is the core: it folds every dump's per-state thread groups into
 * one ThreadsCountByState per state, each holding one count per dump in dump order. The two table
 * builders and threadCountJSON all render from that list. The remaining builders work on a single
 * dump, producing a total count, warning boxes for high-count or forced dumps, and one linked card
 * per thread state, with a WebLogic variant that also adds a stuck-thread problem summary. Every
 * public builder catches its own exceptions, logs them and returns an empty result instead of
 * throwing.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.entity.ThreadsCountByState;
import com.renvalor.fastthread.entity.WeblogicThreadState;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadCountHTMLBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(ThreadCountHTMLBuilder.class);
	
	/**
	 * Returns null for null input. For three dumps where RUNNABLE has 5 threads in dump 1 and 7 in
	 * dump 3, the RUNNABLE entry is [5, 0, 7]: a state missing from a dump keeps 0, so every list
	 * has exactly one slot per dump.
	 */
	public static List<ThreadsCountByState> buildThreadsCount(MultiDumpAnalysisResult multiDumpAnalysiResult) {
	    if(multiDumpAnalysiResult == null) {
	        return null;
	    }	    
	    
	    // Keyed by state type; HashMap iteration order is arbitrary, which is why the result is
	    // sorted at the end.
	    Map<String, List<Integer>> threadsCountMap = new HashMap<String, List<Integer>>();
	    
	    
	    int dumpCount = 0;
	    for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
	        
	        List<SameTypeThreads> threadsOfSameStates = result.getThreadStates();
	        Iterator<SameTypeThreads> iterator = threadsOfSameStates.iterator();
	        while (iterator.hasNext()) {
	            SameTypeThreads threadsOfSameState = iterator.next();
	            
	            List<Integer> threadsCount = threadsCountMap.get(threadsOfSameState.getType());
	            // The list is created at full length the first time a state is seen, so the
	            // positional replace below works even when the state first appears in a late dump.
	            if(threadsCount == null) {
	                threadsCount = new ArrayList<Integer>();
	                
	                // one zero slot per dump
	                for (AnalysisResult result2 : multiDumpAnalysiResult.getAnalysisResults()) {
	                    threadsCount.add(0);
	                }
	                
	                threadsCountMap.put(threadsOfSameState.getType(), threadsCount);
	            }
	            // replace the count at this dump's position
	            threadsCount.remove(dumpCount);
	            threadsCount.add(dumpCount, threadsOfSameState.getThreads().size());
	        }
	        
	        // Advanced after each dump so that it always points at the slot of the dump being
	        // processed.
	        ++dumpCount;
	    }
	    
	    List<ThreadsCountByState> threadsCountsByState = new ArrayList<ThreadsCountByState>();
	    
	    Iterator<String> iterator = threadsCountMap.keySet().iterator();
	    while (iterator.hasNext()) {
	        String threadState = iterator.next();
	        List<Integer> threadsCount = threadsCountMap.get(threadState);
            threadsCountsByState.add(new ThreadsCountByState(threadState, threadsCount));
	    }
	    
	    // Ordering comes from ThreadsCountByState's own compareTo, so state columns and rows
	    // follow that order rather than the map's.
	    Collections.sort(threadsCountsByState);
	    
	    return threadsCountsByState;
	}
	
    /**
     * Opens the header row with an empty top-left cell; both table layouts start from it.
     */
    public static String THREAD_STATE_HTML = "<tr><th></th>";
    public static final String FORCED_DUMP_MSG = "This thread dump has been captured using forced (i.e. -F) option. Forced thread lacks several information (thread lock ID, lock owner, thread state,...). ";
    public static final String FORCED_DUMP_EXT_MSG = "It's not adequate to troubleshoot the problem. You can use open source <a href='https://docs.tools.example/features/faq/only-capture-artifacts.html' target='_new'>'ycrash' script </a> for capturing thread dumps in pristine manner.";
	
	
	/**
	 * Layout with one row per dump and one column per state, plus a Total column. Returns an empty
	 * string when there are no states or on any error. The cells follow the sorted state list, so
	 * each row lines up with the header.
	 */
	public static String toThreadCountContentModel2(MultiDumpAnalysisResult multiDumpAnalysiResult, HttpServletRequest request) {
	    try {
	        
	        List<ThreadsCountByState> threadsCountsByState = buildThreadsCount(multiDumpAnalysiResult);
            if(threadsCountsByState == null || threadsCountsByState.size() == 0) {
                return "";
            }
	        
	        StringBuilder builder = new StringBuilder();
	        
	        builder.append(THREAD_STATE_HTML);
	        
	        for (ThreadsCountByState threadsCountByState : threadsCountsByState) {
	            builder.append("<th>").append(threadsCountByState.getState()).append("</th>");
            }
	        
	        
            builder.append("<th><b align=\"center\"> Total </b></th>").append("</tr>");
            
            int counter = 1;
            int threadStateIndex = 0;
            // Report-scoped parameters are appended to every dump link only when the request is
            // for a yCrash report; otherwise the links carry dumpId alone.
            String ycParams = AppOffering.isYCrashReport(request)? "&" + ReportURL.getReportParameters(request) : "";
            for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
                // dumpId is 1-based, so the first analysis result links as dumpId=1.
                builder.append("<tr>").append("<td align=\"center\"><a href='ft-thread-report.jsp?dumpId=" + counter + ycParams + "' style='color:#E28E41;'><u>Dump " + counter + 
                        "</u></a></td>");
                
                for (ThreadsCountByState threadsCountByState : threadsCountsByState) {
                    // threadStateIndex always equals counter minus one, picking this dump's slot
                    // from each state's count list.
                    builder.append("<td align=\"center\">").append(threadsCountByState.getCounts().get(threadStateIndex) != null ? threadsCountByState.getCounts().get(threadStateIndex) : " ").append("</td>");
                }
                
                counter++;
                threadStateIndex++;
                
                // The total comes from the dump's own thread list rather than from summing the
                // cells shown; an unreadable dump leaves the cell blank.
                builder.append("<td align=\"center\"> <b> " + getThreadCount(result) + "</b></td>").append("</tr>");
                
            }
            

	        return builder.toString();
	        
	    } catch(Exception e) {
	        s_logger.error("Failed to build thread count content: " + ExceptionUtil.getDetails(e));
	        return "";
	    }
	}

	/**
	 * Transposed layout with one header column per dump, one row per state holding its count for
	 * each dump, and a final Total row; returns an empty string when there are no states or on any
	 * error.
	 */
	public static String toThreadCountContentModel1(MultiDumpAnalysisResult multiDumpAnalysiResult, HttpServletRequest request) {
	    try {
	        
	        List<ThreadsCountByState> threadsCountsByState = buildThreadsCount(multiDumpAnalysiResult);
	        
            if(threadsCountsByState == null || threadsCountsByState.size() == 0) {
                return "";
            }
	        
	        StringBuilder builder = new StringBuilder();
	        
	        builder.append(THREAD_STATE_HTML);
	        
            int counter = 1;
            String ycParams = AppOffering.isYCrashReport(request)? "&" + ReportURL.getReportParameters(request) : "";
            for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
                builder.append("<th align=\"center\"><a href='ft-thread-report.jsp?dumpId=" + counter + ycParams + "' style='color:#E28E41;'><u>Dump " + counter + 
                        "</u></a></th>");
                counter++;
            }
	        

	        builder.append("</tr>");
	        
	        for (ThreadsCountByState threadsCountByState : threadsCountsByState) {
                builder.append("<tr>").append("<td>").append(threadsCountByState.getState()).append("</td>");
	            
                // Each count list holds one entry per dump in dump order, which matches the header
                // columns built above.
                for (Integer count : threadsCountByState.getCounts()) {
                    builder.append("<td align=\"center\" style='padding:0px;'>").append(count != null ?count : " ").append("</td>");
                }
                
                builder.append("</tr>");
	        }
	        
	        builder.append("<tr><td><b> Total </b></td>");
            for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
                    
                builder.append("<td align=\"center\"> <b> " + getThreadCount(result) + "</b></td>");
                
            }
	        
	        builder.append("</tr>");
	        
            
	        return builder.toString();
	        
	    } catch(Exception e) {
	        s_logger.error("Failed to build thread count content: " + ExceptionUtil.getDetails(e));
	        return "";
	    }
	}
	
	
	/**
	 * Counts every thread in the dump. Any exception, such as a result without a dump, yields an
	 * empty string, so one table cell stays blank instead of the whole table failing.
	 */
	public static String getThreadCount(AnalysisResult result) {
        try {
            
        return String.valueOf(result.getThreadDump().getThreads().size());
            
        } catch(Exception e) {
            s_logger.error("Failed to thread count : " + ExceptionUtil.getDetails(e));
            return "";
        }
	}
	
	/**
	 * Builds one chart series per state as JavaScript object-literal text with unquoted keys and
	 * type area, with one point per dump labelled Dump-1, Dump-2 and so on. A color is set only
	 * for states that ThreadState.fromString recognises. Every series and point ends with a comma,
	 * the last included, so the output is a list fragment rather than a complete value.
	 */
	private static String threadStatesAsJSON(List<ThreadsCountByState> threadsCountsByState) {
	    StringBuilder builder = new StringBuilder();
        
	    for (ThreadsCountByState threadState : threadsCountsByState) {
            ThreadState state = ThreadState.fromString(threadState.getState());
            builder.append("\n{").
            append("type: \"area\", ").
            append("name: \"" + threadState.getState() + "\", ").
            append("legendText: \"" + threadState.getState() + "\", ").
            append("showInLegend: true, ").
            append("legendMarkerType: \"square\",").
            append(state != null ? "color: \"" + state.getBgColor() + "\"," : "").
            append("markerSize: 0,").
            append("dataPoints:[ ");
        
            int counter = 1;
            for (Integer count : threadState.getCounts()) {
                builder.append("{label: \"Dump-"+counter++ + "\", y: " + count +"}, ");
            }
        
            builder.append("]").
            append("},");	        
        }		
        
        return builder.toString();
	}
	
	private static String threadStatesAsJSON(MultiDumpAnalysisResult multiDumpResult, AnalysisResult result, int counter) {		
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("\n{").
		append("type: \"column\", ").
		append("name: \"Thread Dump-" + counter + "\", ").
		append("legendText: \"Thread Dump-" + counter + "\", ").
		append("showInLegend: true, ").
		append("dataPoints:[ ");
		
		
		
        AnalysisResult firstResult = multiDumpResult.getAnalysisResults().get(0);
        
        List<SameTypeThreads> firstResultthreadStates = firstResult.getThreadStates();
        Iterator<SameTypeThreads> firstResultIterator = firstResultthreadStates.iterator();
        while (firstResultIterator.hasNext()) {
        	SameTypeThreads firstResultThreadState = firstResultIterator.next();
        	SameTypeThreads threadState = getThreadState(result, firstResultThreadState);
        	
        	int threadCount = 0;
        	if(threadState != null && threadState.getThreads() != null) {
        		threadCount = threadState.getThreads().size();
        	}
        	
            builder.append("{label: \"" + firstResultThreadState.getType() + "\", y: " + threadCount +"}, ");
        }
		
	
		builder.append("]").
		append("}");

		
		return builder.toString();
	}

	/**
	 * URL-encodes a value for a query string as UTF-8; String.valueOf turns null into the text
	 * null. UTF-8 is always available, so the empty fallback is not reached in practice.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static SameTypeThreads getThreadState(AnalysisResult result, SameTypeThreads firstResultThreadState) {
		List<SameTypeThreads> threadStates = result.getThreadStates();
		for (SameTypeThreads sameTypeThreads : threadStates) {
			if(sameTypeThreads.getType().equals(firstResultThreadState.getType())) {
				return sameTypeThreads;
			}
		}
		
		return null;
	}
	
	
	/**
	 * A null from buildThreadsCount makes threadStatesAsJSON throw, which is caught here and
	 * yields an empty builder.
	 */
	public static StringBuilder threadCountJSON(MultiDumpAnalysisResult multiDumpResult) {
	    StringBuilder threadCountJSON = new StringBuilder();;
		try {
			
			List<ThreadsCountByState> threadStates = buildThreadsCount(multiDumpResult);		
			
			threadCountJSON.append(threadStatesAsJSON(threadStates));
			
			return threadCountJSON;
		} catch (Exception e) {
			s_logger.error("Failed to build threadCountJSON: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
		
	}	
	
	/**
	 * A null dump, a null thread list or an empty list all give 0; otherwise the result is the
	 * number of threads.
	 */
	public static StringBuilder toThreadCount(ThreadDump threadDump) {
		try {
			StringBuilder builder = new StringBuilder();
			
			if(threadDump == null || threadDump.getThreads() == null ||  threadDump.getThreads().size() == 0) {
				builder.append(0);
				return builder;
			}
			
			List<FThread> threads = threadDump.getThreads();
			
			builder.append(threads.size());
						
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed in toThreadCount: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}	
	
	/**
	 * Adds at most one count warning: the severe box when the count exceeds
	 * SEVERE_THREADS_THRESHOLD_COUNT, otherwise the milder box when it exceeds
	 * WARNING_THREADS_THRESHOLD_COUNT. Both comparisons are strict, so a count equal to a
	 * threshold triggers neither. A forced dump adds a further box, and a null dump yields an
	 * empty builder.
	 */
	public static StringBuilder toThreadCountConent(ThreadDump threadDump, HttpServletRequest request) {
		try {
			StringBuilder builder = new StringBuilder();
			
			List<FThread> threads = threadDump.getThreads();
			if(threads.size() > ThreadDumpAnalysisOrchestrator.SEVERE_THREADS_THRESHOLD_COUNT) {
				
				 builder.append("<div class=\"error-box\">" +
				 		"<img src=\"assets/globally-shared/images/icon-error.svg\" " +
				 		"title=\"Serious problem discovered\" alt=\"danger\">" +
                        "<p class='error-recoms'>This is a high thread count! It can result in java.lang.OutOfMemoryError: Unable to create new native thread.</p>" +
                        "</div>");
			 } else if(threads.size() > ThreadDumpAnalysisOrchestrator.WARNING_THREADS_THRESHOLD_COUNT) {
				 
				 builder.append("<div class=\"error-box\">" +
					 		"<img src=\"assets/globally-shared/images/icon-error.svg\" " +
					 		"title=\"Serious problem discovered\" alt=\"danger\">" +
	                        "<p class='error-recoms'> This is might be a high thread count!</p>" +
	                        "</div>");
				 
			 }
			
			if(threadDump.isForcedThreadDump()) {
				
				// The pointer to the capture script is left out when the request comes from the
				// yCrash agent.
				builder.append("<div class=\"error-box\">" +
					 		"<img src=\"assets/globally-shared/images/icon-error.svg\" " +
					 		"title=\"Serious problem discovered\" alt=\"danger\">" +
	                        "<p class='error-recoms'>"+ FORCED_DUMP_MSG + (AppOffering.isYCrashAgent(request) ? "" : FORCED_DUMP_EXT_MSG) +"</p>" +
	                        "</div>");
			}
			
			
			
			
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed in toThreadCountConent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}
	
	/**
	 * Builds one linked card per state group, in list order. Each card shows the group's thread
	 * count and opens same-state-threads.jsp for that state and dump.
	 */
	public static StringBuilder toThreadStatesContent(List<SameTypeThreads> threadStates, String dumpId, HttpServletRequest request) {
		
		
		try {
			StringBuilder builder = new StringBuilder("");
			
						
			
			Iterator<SameTypeThreads> iterator = threadStates.iterator();
			int i = 0;
			
			while (iterator.hasNext()) {
			    
			    // Defaults for a type that ThreadState.fromString does not recognise: primary
			    // panel, comments icon, dark blue link text and no background.
			    String displayType = "panel panel-primary";
			    String imageType = "fa fa-comments fa-4x";
			    String linkColor = "00008B";
			    String bgColor = "";
				SameTypeThreads sameTypeThreads = iterator.next();
				
				
				ThreadState state = ThreadState.fromString(sameTypeThreads.getType());
				if(state != null) {
				    displayType = state.getPanel();
				    imageType = state.getFaIcon();
				    linkColor = state.getLinkColor();
				    bgColor = state.newBgColor();
				}
				   
				
				
				List<FThread> stateThreads = sameTypeThreads.getThreads();
				String threadState = sameTypeThreads.getType();
				// encodeParam keeps state names containing spaces or & from breaking the query
				// string; ReportURL.ycParam appends any report-specific parameters.
				String anchorTag = "<a href='same-state-threads.jsp?state=" + encodeParam(threadState) + "&dumpId=" + encodeParam(dumpId) + ReportURL.ycParam(request) + "' target='_blank'>";

				builder.append("<div class='col-lg-6 col-md-6'>" +
			           anchorTag +
			            "<div class='" + displayType + " new-panel'>" +
				        "<div class='text-center'><i class='" + imageType + " panel-new-fa' style='background: " + bgColor +"; color:#" + linkColor +";'></i></div>" +
				        "<div class='ft-huge text-center'>" + stateThreads.size() +"</div>" +
				        "<div class='panel-thread-state text-center'>" + threadState + "</div>" +
				        "<div class='panel-new-footer text-center' style='background: " + bgColor +";'><span style='color:#" + linkColor +"'>View Details</span></div></div></a></div>"
				        );
				i++;
			}
			
			
			return builder;
			
		} catch (Exception e) {
			s_logger.error("Failed in toThreadStatesContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
		
	}
	
	/**
	 * WebLogic variant. The cards sit inside a col-sm-6 wrapper and are styled per
	 * WeblogicThreadState. When STUCK threads exist, a problem summary built by
	 * PCDescriptionFactory is placed before the cards. A null list gives only the empty wrapper.
	 */
	public static StringBuilder toWeblogicThreadStatesContent(List<SameTypeThreads> threadStates, 
			String dumpId, ProblemPrinter pc, HttpServletRequest request) {
		
		
		try {
			StringBuilder builder = new StringBuilder("<div class=\"col-sm-6\"><div class=\"row\">");
			StringBuilder errorMSG = new StringBuilder();
						
			
			int i = 0;
			String imageType = "fa fa-comments fa-4x";
			String linkColor = "";
			int stuckThreadsCount = 0;
			if(threadStates != null) {		
			    
		        Iterator<SameTypeThreads> iterator = threadStates.iterator();
			    while (iterator.hasNext()) {
                    
		            String displayType = "panel panel-primary";
                    // The type must exactly name a WeblogicThreadState constant; otherwise valueOf
                    // below throws IllegalArgumentException, which ends the whole method with an
                    // empty builder rather than skipping one card.
                    SameTypeThreads sameTypeThreads = iterator.next();
                    List<FThread> stateThreads = sameTypeThreads.getThreads();
                    
                    // linkColor holds "foreground@background"
                    switch(WeblogicThreadState.valueOf(sameTypeThreads.getType())) {
                        case ACTIVE :
                            displayType = "panel panel-green new-panel";
                            imageType = "fa fa-gear fa-4x";
                            linkColor = "00A99D@E5F5F5";
                            break;
                        case STUCK :
                            // Only the last STUCK group's size is kept, and it drives the problem
                            // summary after the loop.
                            stuckThreadsCount = stateThreads.size();
                            displayType = "panel panel-red new-panel";
                            imageType = "fa fa-lock fa-4x";
                            linkColor = "D9534F@F9DFDE";
                            break;
                        case STANDBY :
                            displayType = "panel panel-yellow new-panel";
                            imageType = "fa fa-pause fa-3x";
                            linkColor = "F0AD4E@F6E9DE";
                            break;
                        case UNABLE_DETERMINE :
                            displayType = "panel panel-thale new-panel";
                            imageType = "fa fa-file-o fa-4x";
                            linkColor = "D9534F@F5F9BB";
                            break;
                        case HOGGER :
                            displayType = "panel panel-primary new-panel";
                            imageType = "fa fa-clock-o fa-4x";
                            linkColor = "337AB7@c4daec";
                            break;
                        case IDLE :
                            displayType = "panel panel-acqua new-panel";
                            imageType = "fa fa-clock-o fa-4x";
                            linkColor = "00FFFF@28bacb";
                            break;
                        default:
                            
                            imageType = "fa fa-file-o fa-4x";
                            break;
                    } 
                    
			        
			        String threadState = sameTypeThreads.getType();
			        
			        String anchorTag = "<a href='same-state-threads.jsp?state=" + encodeParam(threadState) +
			                "&dumpId=" + encodeParam(dumpId) + ReportURL.ycParam(request) + "' target='_blank'>";
			        
			        
			        // Splitting on @ puts the foreground at index 0 and the background at index 1,
			        // for example 00A99D and E5F5F5 for ACTIVE.
			        String[] colors = linkColor.split("@");
			        
			        builder.append("<div class='col-lg-6 col-md-6'>" +
			                anchorTag +
			                "<div class='" + displayType + " new-panel'>" +
			                "<div class='text-center'><i class='" + imageType + " panel-new-fa' style='background: #" + colors[1] 
			                        + "; color:#" + colors[0] + ";'></i></div>" +
			                "<div class='ft-huge text-center'>" + stateThreads.size() +"</div>" +
			                "<div class='panel-thread-state text-center'>" + threadState + "</div>" +
			                "<div class='panel-new-footer text-center' style='background: #" + colors[1] +";'><span style='color:#" + colors[0] 
			                        + "'>View Details</span></div></div></a></div>");
			        i++;
                    
                }
			        
			}	
			
            // The summary is built only when stuck threads were found; otherwise errorMSG stays
            // empty.
            if(stuckThreadsCount > 0) {
                ProblemCountDescription pcDesc = PCDescriptionFactory.buildWeblogicStuckDescription(stuckThreadsCount, dumpId, pc, request);
                
                errorMSG.append("<div class='col-sm-12'>").append(pc.addProblemCount(pcDesc)).append("</div>");
            }			
		
		builder.append("</div></div>");
			
		// errorMSG is returned with the cards appended after it, so the stuck-thread summary
		// renders above the card grid.
		return errorMSG.append(builder);
			
		} catch (Exception e) {
			s_logger.error("Failed in toWeblogicThreadStatesContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
		
	}

}
