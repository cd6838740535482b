/*
 * Builds comparison data between two netstat analysis results, a baseline and a benchmark. compare
 * wraps both results whole into a one-row table. The host, TCP-state and host-state methods each
 * take one count map from each result, using null when a result is null, and pass the pair to a
 * compareMap overload. That overload pairs the two counts for every key into a CompareData and
 * writes the pairs into the CompareReportNetstat the caller supplies. Errors inside compareMap are
 * logged and swallowed, so the report can be left partly filled.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.netstat.analysis.HostState;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.netstat.compare.CompareReportNetstat;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetstatComparator {
    private static final Logger s_logger = LogManager.getLogger(NetstatComparator.class);

    /**
     * Chooses which collection of the report addData writes a String-keyed pair into.
     */
    public enum NetstatDataType {
        PROTOCOL,
        HOST,
        TCP_STATE,
        HOST_STATE
    }

    /**
     * Returns null only when both results are null. Otherwise it returns one row whose CompareData
     * holds the two results as given, so one side may still be null.
     */
    public static CompareTable compare(NetstatAnalysisResult baseline, NetstatAnalysisResult benchmark) {
        if (baseline == null && benchmark == null) {
            return null;
        }
        CompareTable table = new CompareTable();

        CompareRow row = new CompareRow();
        row.setData(new CompareData(baseline, benchmark));
        table.addRow(row);

        return table;
    }

    private static void compareHostStates(CompareReportNetstat crNetwork, NetstatAnalysisResult baselineResult, NetstatAnalysisResult benchmarkResult) {
        // A null result becomes a null map, which compareMap treats as a missing side rather than
        // as an error.
        Map<HostState, Integer> baselineHostStates = (baselineResult != null) ? baselineResult.getHostStates() : null;
        Map<HostState, Integer> benchmarkHostStates = (benchmarkResult != null) ? benchmarkResult.getHostStates() : null;

        compareMap(crNetwork, baselineHostStates, benchmarkHostStates);
    }


    public static void compareHosts(CompareReportNetstat crNetwork, NetstatAnalysisResult baselineResult, NetstatAnalysisResult benchmarkResult) {
        Map<String, Integer> baselineHosts = (baselineResult != null) ? baselineResult.getHosts() : null;
        Map<String, Integer> benchmarkHosts = (benchmarkResult != null) ? benchmarkResult.getHosts() : null;

        compareMap(crNetwork, baselineHosts, benchmarkHosts, NetstatDataType.HOST);
    }


    public static void compareTCPStates(CompareReportNetstat crNetwork, NetstatAnalysisResult baselineResult, NetstatAnalysisResult benchmarkResult) {
        Map<String, Integer> baselineTCPStates = (baselineResult != null) ? baselineResult.getTcpStates() : null;
        Map<String, Integer> benchmarkTCPStates = (benchmarkResult != null) ? benchmarkResult.getTcpStates() : null;

        compareMap(crNetwork, baselineTCPStates, benchmarkTCPStates, NetstatDataType.TCP_STATE);
    }



    /**
     * Both maps null adds nothing. One null map gives each key of the other map a CompareData with
     * null on the missing side. For example, baseline {ESTABLISHED=5} and benchmark
     * {ESTABLISHED=7, TIME_WAIT=2} yield ESTABLISHED(5,7) and TIME_WAIT(null,2). A key present on
     * only one side always gets null for the other.
     */
    protected static void compareMap(CompareReportNetstat crNetwork, Map<String, Integer> baselineMap, Map<String, Integer> benchmarkMap, NetstatDataType dataType) {
        Set <String> keys;
        Integer value;

        try {
            if(baselineMap == null && benchmarkMap == null) {
                return;
            }

            if(baselineMap == null && benchmarkMap != null) {
                keys = benchmarkMap.keySet();
                for(String key : keys) {
                    value = benchmarkMap.get(key);
                    addData(crNetwork, key, new CompareData(null, value), dataType);
                }
                return;
            }

            if(baselineMap != null && benchmarkMap == null) {
                keys = baselineMap.keySet();
                for(String key : keys) {
                    value = baselineMap.get(key);
                    addData(crNetwork, key, new CompareData(value, null), dataType);
                }
                return;
            }

            if(baselineMap == null || benchmarkMap == null) {
                return;
            }

            Integer baselineValue;
            Integer benchMarkValue;

            // Keys are visited in this order: first those of the larger map (the benchmark map on
            // a tie), then any others from baseline, then from benchmark. The LinkedHashSet keeps
            // each key only once.
            Map<String, Integer> base = ((baselineMap.size() > benchmarkMap.size())? baselineMap : benchmarkMap);
            keys = new LinkedHashSet<>(base.keySet());
            keys.addAll(baselineMap.keySet());
            keys.addAll(benchmarkMap.keySet());

            for(String key : keys) {
                baselineValue = baselineMap.get(key);
                benchMarkValue = benchmarkMap.get(key);
                addData(crNetwork, key, new CompareData(baselineValue, benchMarkValue), dataType);
            }

        } catch(Exception e) {
            // Pairs added before the exception stay in the report, and the caller gets no signal
            // that the comparison stopped early.
            s_logger.error("Failed to compare Protocols: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Follows the same null handling and key order as the String overload. Here each pair goes
     * straight to addHostStates, with no data type dispatch.
     */
    protected static void compareMap(CompareReportNetstat crNetwork, Map<HostState, Integer> baselineMap, Map<HostState, Integer> benchmarkMap) {
        Set<HostState> keys;
        Integer value;
        try {
            if(baselineMap == null && benchmarkMap == null) {
                return;
            }

            if(baselineMap == null && benchmarkMap != null) {
                keys = benchmarkMap.keySet();
                for(HostState key : keys) {
                    value = benchmarkMap.get(key);
                    crNetwork.addHostStates(key, new CompareData(null, value));
                }
                return;
            }

            if(baselineMap != null && benchmarkMap == null) {
                keys = baselineMap.keySet();
                for(HostState key : keys) {
                    value = baselineMap.get(key);
                    crNetwork.addHostStates(key, new CompareData(value, null));
                }
                return;
            }

            if(baselineMap == null || benchmarkMap == null) {
                return;
            }

            Integer baselineValue;
            Integer benchMarkValue;

            Map<HostState, Integer> base = ((baselineMap.size() > benchmarkMap.size())? baselineMap : benchmarkMap);
            keys = new LinkedHashSet<>(base.keySet());
            keys.addAll(baselineMap.keySet());
            keys.addAll(benchmarkMap.keySet());

            for(HostState key : keys) {
                baselineValue = baselineMap.get(key);
                benchMarkValue = benchmarkMap.get(key);
                crNetwork.addHostStates(key, new CompareData(baselineValue, benchMarkValue));
            }

        } catch(Exception e) {
            s_logger.error("Failed to compare Protocols: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * HOST pairs go to addHost and TCP_STATE pairs go to addTCPState. For PROTOCOL and HOST_STATE,
     * this method adds nothing to the report.
     */
    private static void addData(CompareReportNetstat crNetwork, String key, CompareData compareData, NetstatDataType dataType) {
        switch (dataType) {
            case PROTOCOL:

                break;

            case HOST:
                crNetwork.addHost(key, compareData);
                break;

            case TCP_STATE:
                crNetwork.addTCPState(key, compareData);
                break;
        }
    }
}
