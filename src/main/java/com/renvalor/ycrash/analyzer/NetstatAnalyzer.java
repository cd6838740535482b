/*
 * Summarises netstat output: counts rows per TCP state, per protocol and per TCP foreign host with
 * its states, then flags hosts whose state mix crosses fixed thresholds. Only the first table in
 * the data is read. The three per-row counters all fill one NetstatAnalysisResult, and
 * findBreachedRecords runs only after every row is counted, because it needs each host's complete
 * state totals. Flagged hosts get report items on the given ProblemPrinter, each linked to the
 * netstat report URL built from the request.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.netstat.NetstatData;
import com.renvalor.ycrash.entity.netstat.NetstatHostStateCountRow;
import com.renvalor.ycrash.entity.netstat.NetstatRow;
import com.renvalor.ycrash.entity.netstat.NetstatTable;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetstatAnalyzer {
    private static final Logger s_logger = LogManager.getLogger(NetstatAnalyzer.class);
    public static final String DOT = ".";

    public static NetstatAnalysisResult analyze(NetstatData netstatData, ProblemPrinter rcaReport,
            HttpServletRequest request) {
        NetstatAnalysisResult result = new NetstatAnalysisResult();
        // Any exception, including a null netstatData or an empty table list, is logged and the
        // partly filled result is still returned.
        try {
            NetstatTable table = netstatData.getNetstatTables().get(0);
            List<NetstatRow> rows = table.getNetstatRows();

            // Only computeHostState catches its own errors, so a bad row there is skipped, while a
            // failure in the other two counters stops the loop.
            for (NetstatRow netstatRow : rows) {
                computeTCPState(result, netstatRow);
                computeHostState(result, netstatRow);
                computeProtocol(result, netstatRow);
            }
            findBreachedRecords(result.getHostStatescount(), rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to analyze: " + ExceptionUtil.getDetails(e));
        }
        return result;
    }

    private static void computeProtocol(NetstatAnalysisResult result, NetstatRow netstatRow) {
        String protocol = netstatRow.getProtocol();
        result.incrementProtocol(protocol);
    }

    private static void computeHostState(NetstatAnalysisResult result, NetstatRow netstatRow) {
        try {
            // Non-TCP rows are left out of the host counts but still reach the state and protocol
            // counters.
            if (!netstatRow.getProtocol().equalsIgnoreCase("TCP")) {
                return;
            }
            
            String hostPort = netstatRow.getForeignAddress();
            String state = netstatRow.getState();
            // A missing state is recorded as an empty string so the host is still counted.
            state = StringUtil.isValid(state) ? state : "";

            String host = extractHost(hostPort);
            host = convertIPV6LoopBackToIPV4Address(host);
            
            result.incrementHost(host);
            result.incrementStateCount(host, state);
        } catch (Exception e) {
            s_logger.error("Failed to computeHostState: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * With a colon present, ParserUtil.ploughBeforeLastIndex is called with ":" and 1; otherwise
     * with "." and the position of the last dot.
     */
    protected static String extractHost(String hostPort) {

        if (hostPort.contains(":")) {
            return ParserUtil.ploughBeforeLastIndex(hostPort, ":", 1);
        }

        return ParserUtil.ploughBeforeLastIndex(hostPort, ".", hostPort.lastIndexOf(DOT));

    }

    public static String convertIPV6LoopBackToIPV4Address(String host) {
        if (!StringUtil.isValid(host)) {
            return host;
        }
        
        // IPv4-mapped IPv6 address such as ::ffff:127.0.0.1
        if (host.length()==16 && host.startsWith("::ffff:")) {
            return host.substring(7);
        }
        
        switch (host){
            case "[::1]":
            case "::1": 
                return "127.0.0.1";
            case "*":
            case "::":
            case "[::]": 
                return "0.0.0.0";
            default:
                return host;
        }
    }

    public static boolean isForeignHost(String hostPort){
        if(hostPort.contains("127.0.0.1") || hostPort.contains("0.0.0.0") || hostPort.contains(":::")){
            return Boolean.FALSE;
        }else{
            return Boolean.TRUE;
        }
    }

    /**
     * Counts states for every protocol, and skips rows whose state is not valid by
     * StringUtil.isValid.
     */
    private static void computeTCPState(NetstatAnalysisResult result, NetstatRow netstatRow) {
        String tcpState = netstatRow.getState();
        if (!StringUtil.isValid(tcpState)) {
            return;
        }
        result.incrementTCPState(tcpState);
    }

    /**
     * First sums each host's state counts and stores the sum as the row's count, then tests each
     * state against that total and the host's ESTABLISHED count (0 when absent).
     */
    public static void findBreachedRecords(Map<String, NetstatHostStateCountRow> hostStatescount,ProblemPrinter rcaReport, HttpServletRequest request){
        String url = ReportURL.netStat.get(request);
        for(Map.Entry<String, NetstatHostStateCountRow> hostStatecount : hostStatescount.entrySet()){
            String host = hostStatecount.getKey();
            NetstatHostStateCountRow row = hostStatecount.getValue();
            Map<String, Integer> statesCount = row.getStatesCount();
            int totalConnections = 0;
            for(Map.Entry<String, Integer> stateCount: statesCount.entrySet()){
                totalConnections += stateCount.getValue();
            }
            row.setCount(totalConnections);
            for(Map.Entry<String, Integer> stateCount: statesCount.entrySet()){
                // TIME_WAIT gets a DANGER item when ESTABLISHED exceeds 50 and TIME_WAIT exceeds
                // five times it: 60 established with 400 TIME_WAIT qualifies, since 400 > 300. A
                // TIME_WAIT count that misses this falls to the WARNING test below.
                if(stateCount.getKey().equals("TIME_WAIT") && 
                    (isDangerBreachedRecord(statesCount.getOrDefault("ESTABLISHED", 0), stateCount.getValue()))){
                    ProblemCountDescription rcaReportItems = RCAReportItemFactoryYC.buildNetworkItem(rcaReport, url, host, stateCount.getKey(), String.valueOf(stateCount.getValue())
                    , Severity.DANGER);
                    row.addRCAReportItem(rcaReportItems.getCounter());
                }else if(!stateCount.getKey().equals("ESTABLISHED") && !stateCount.getKey().equals("LISTENING") && (
                    isBreachedRecord(totalConnections, statesCount.getOrDefault("ESTABLISHED", 0), stateCount.getValue()))){
                    // ESTABLISHED and LISTENING are never flagged; any other state that passes
                    // isBreachedRecord adds a WARNING item to the host row.
                    ProblemCountDescription rcaReportItems = RCAReportItemFactoryYC.buildNetworkItem(rcaReport, url, host, stateCount.getKey(), String.valueOf(stateCount.getValue())
                    , Severity.WARNING);
                    row.addRCAReportItem(rcaReportItems.getCounter());
                }
            }
        }
    }    

    /**
     * Both bounds are strict: exactly 50 established, or exactly five times the established count,
     * is not flagged.
     */
    public static Boolean isDangerBreachedRecord(Integer establishedConnections, Integer stateCount){
        if (establishedConnections > 50 && stateCount > 5*establishedConnections){
            return true;
        }
        return false;
    }

    /**
     * Flags a state when the host has over 100 connections and either none are ESTABLISHED while
     * this state has some, or this state exceeds 20% of ESTABLISHED. With 80 established and 30
     * CLOSE_WAIT out of 110, 30/80*100 = 37.5, so it is flagged.
     */
    public static Boolean isBreachedRecord(int totalConnections, Integer establishedConnections, Integer stateCount){
        if(establishedConnections == 0 && stateCount > 0 && totalConnections > 100){
            return true;
        }
        double establishedPercentage = (stateCount.doubleValue() / establishedConnections.doubleValue()) * 100;
        if(totalConnections > 100 && establishedPercentage > 20){
            return true;
        }
        return false;
    }
}
