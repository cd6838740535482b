/*
 * Builds side-by-side netstat comparisons of a base and a benchmark analysis result and records
 * them in a CompareReportNetstat. compareHosts and compareTCPStates each take one count map from
 * each result, using null for a missing result. They pass both maps to a compareMap overload that
 * emits one CompareData pair per key, and addData routes each pair to the report method for its
 * NetstatDataType. The host-state overload works the same way on maps of NetstatHostStateCountRow
 * and stores each row's per-state counts. compare instead wraps the two whole results in a one-row
 * CompareTable.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.netstat.NetstatHostStateCountRow;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.netstat.compare.CompareReportNetstat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * show netstat compare data
 *
 */
public class NetstatComparator {
    private static final Logger s_logger = LogManager.getLogger(NetstatComparator.class);

    /**
     * Returns null only when both results are null; if just one is null, the table still gets its
     * single row, with null on that side of the CompareData.
     */
    public static CompareTable compare(NetstatAnalysisResult base, NetstatAnalysisResult benchMark) {
        if (null == base && null == benchMark) return null;

        CompareTable table = new CompareTable();
        CompareRow row = new CompareRow();
        row.setData(new CompareData(base, benchMark));
        table.addRow(row);
        return table;

    }

    /**
     * Uses the two-map compareMap overload, so each host's entry carries that host's whole
     * state-count map rather than a single integer.
     */
    private static void compareHostStates(CompareReportNetstat crNetwork, NetstatAnalysisResult base, NetstatAnalysisResult benchMark) {
        Map<String, NetstatHostStateCountRow> baseHostStates = base!=null? base.getHostStatescount() : null;
        Map<String, NetstatHostStateCountRow> benchMarkHostStates = benchMark!=null? benchMark.getHostStatescount() : null;

        compareMap(crNetwork, baseHostStates, benchMarkHostStates);
    }

    public static void compareHosts(CompareReportNetstat crNetwork, NetstatAnalysisResult base, NetstatAnalysisResult benchMark) {
        // A null result gives a null map, which compareMap treats as absent on that side.
        Map<String, Integer> baseHosts = base!=null? base.getHosts() : null;
        Map<String, Integer> benchMarkHosts = benchMark!=null? benchMark.getHosts() : null;

        compareMap(crNetwork, baseHosts, benchMarkHosts, NetstatDataType.HOST);
    }

    public static void compareTCPStates(CompareReportNetstat crNetwork, NetstatAnalysisResult base, NetstatAnalysisResult benchMark) {
        Map<String, Integer> baseTCPStates = base!=null? base.getTcpStates() : null;
        Map<String, Integer> benchMarkTCPStates = benchMark!=null? benchMark.getTcpStates() : null;

        // Same shape as compareHosts; the TCP_STATE tag makes addData send every pair to
        // addTCPState.
        compareMap(crNetwork, baseTCPStates, benchMarkTCPStates, NetstatDataType.TCP_STATE);
    }

    /** different compare type for netstat */
    public enum NetstatDataType {
        /**
         * Tags which report list compareMap fills; the tag is passed unchanged to addData for each
         * key.
         */
        PROTOCOL,
        HOST,
        TCP_STATE,
        HOST_STATE
    }

    /**
     * compare the Netstat data setting by netstatDataType
     * @param crNetwork CompareReportNetstat
     * @param baseHostsCount
     * @param benchMarkHostsCount
     * @param netstatDataType NetstatDataType
     */
    protected static void compareMap(CompareReportNetstat crNetwork, Map<String, Integer> baseHostsCount, Map<String, Integer> benchMarkHostsCount, NetstatDataType netstatDataType) {
        // Any exception ends the walk and is only logged, so rows already added to crNetwork stay
        // and the remaining keys are skipped.
        try {
            if (baseHostsCount == null && benchMarkHostsCount == null) {
                return;
            } else if (baseHostsCount == null && benchMarkHostsCount != null) {
                Set<String> keys = benchMarkHostsCount.keySet();
                for (String key : keys) {
                    Integer value = benchMarkHostsCount.get(key);
                    addData(crNetwork, key, new CompareData(null, value), netstatDataType);
                }
                return;
            } else if (baseHostsCount != null && benchMarkHostsCount == null) {
                Set<String> keys = baseHostsCount.keySet();
                for (String key : keys) {
                    Integer value = baseHostsCount.get(key);
                    addData(crNetwork, key, new CompareData(value, null), netstatDataType);
                }
                return;
            } else if (baseHostsCount != null && benchMarkHostsCount != null) {
                // Example: base {h1=3, h2=1} and benchmark {h2=4, h3=2} yield rows h1 (3, null),
                // h2 (1, 4), then h3 (null, 2). Base keys come first in base iteration order, then
                // the keys only the benchmark has.
                List<String> alreadyAdded = new ArrayList<>();
                Set<Map.Entry<String, Integer>> hostsBase = baseHostsCount.entrySet();
                for (Map.Entry<String, Integer> entry : hostsBase) {
                    String uniqueKey = entry.getKey();
                    alreadyAdded.add(uniqueKey);

                    // Null here means either that the key is missing from the benchmark or that it
                    // maps to null; both give the same row.
                    Integer beanchMarkHostCount = extractMatchingHost(benchMarkHostsCount, uniqueKey);
                    addData(crNetwork, uniqueKey, new CompareData(entry.getValue(), beanchMarkHostCount), netstatDataType);
                }

                Set<Map.Entry<String, Integer>> hostsBeanchMark = benchMarkHostsCount.entrySet();
                for (Map.Entry<String, Integer> entry : hostsBeanchMark) {
                    String uniqueKey = entry.getKey();
                    // Keys shared with the base were already emitted in the first loop, so
                    // skipping them keeps one row per key.
                    if (alreadyAdded.contains(uniqueKey))
                        continue;
                    alreadyAdded.add(uniqueKey);

                    Integer baseHostCount = extractMatchingHost(baseHostsCount, uniqueKey);
                    addData(crNetwork, uniqueKey, new CompareData(baseHostCount, entry.getValue()), netstatDataType);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to compare Protocols: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * extract the hostCount for the the provided uniqueKey
     * @param hostsCount
     * @param uniqueKey
     * @return
     */
    public static Integer extractMatchingHost(Map<String, Integer> hostsCount, String uniqueKey) {
        // Scans the entries linearly and compares with uniqueKey.equals. A null uniqueKey against
        // a non-empty map throws, which is logged, and null is returned just as for a missing key.
        try {
            if (hostsCount == null)
                return null;
            Set<Map.Entry<String, Integer>> hostsBase = hostsCount.entrySet();
            for (Map.Entry<String, Integer> entry : hostsBase) {
                if (uniqueKey.equals(entry.getKey()))
                    return entry.getValue();
            }
        } catch (Exception e) {
            s_logger.error("Failed to extract host for: " + uniqueKey + ", Exception: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * compare the host Stats from 2 MAP of NetstatHostStateCountRow
     * @param crNetwork
     * @param baseHostsStatCount
     * @param benchMarkHostsStatCount
     */
    protected static void compareMap(CompareReportNetstat crNetwork, Map<String, NetstatHostStateCountRow> baseHostsStatCount, Map<String, NetstatHostStateCountRow> benchMarkHostsStatCount) {
        try {
            if (baseHostsStatCount == null && benchMarkHostsStatCount == null) {
                return;
            } else if (baseHostsStatCount == null && benchMarkHostsStatCount != null) {
                Set<String> keys = benchMarkHostsStatCount.keySet();
                for (String key : keys) {
                    // A null row value makes getStatesCount throw, which ends the method through
                    // the catch, with earlier hosts already added.
                    Map<String, Integer> value = benchMarkHostsStatCount.get(key).getStatesCount();
                    crNetwork.addHostStates(key, new CompareData(null, value));
                }
                return;
            } else if (baseHostsStatCount != null && benchMarkHostsStatCount == null) {
                Set<String> keys = baseHostsStatCount.keySet();
                for (String key : keys) {
                    Map<String, Integer> value = baseHostsStatCount.get(key).getStatesCount();
                    crNetwork.addHostStates(key, new CompareData(value, null));
                }
                return;
            } else if (baseHostsStatCount != null && benchMarkHostsStatCount != null) {
                // The loop walks the keys of both maps, starting with the larger map, and takes the
                // benchmark map first when the sizes are equal. Each key is then looked up in both maps.
                Map<String, NetstatHostStateCountRow> base = baseHostsStatCount.size() > benchMarkHostsStatCount.size() ? baseHostsStatCount : benchMarkHostsStatCount;
                // LinkedHashSet keeps first-insertion order and drops repeats. Base {a,b,c} with
                // benchmark {b,d} gives keys a, b, c, d, while base {a} with benchmark {b}, which
                // are equal in size, gives b, a.
                Set<String> keys = new LinkedHashSet<>(base.keySet());
                keys.addAll(baseHostsStatCount.keySet());
                keys.addAll(benchMarkHostsStatCount.keySet());
                for (String key : keys) {
                    // a host may be present in only one of the two maps
                    NetstatHostStateCountRow baseRow = baseHostsStatCount.get(key);
                    NetstatHostStateCountRow benchMarkRow = benchMarkHostsStatCount.get(key);
                    Map<String, Integer> baseValue = baseRow != null ? baseRow.getStatesCount() : null;
                    Map<String, Integer> benchMarkValue = benchMarkRow != null ? benchMarkRow.getStatesCount() : null;
                    crNetwork.addHostStates(key, new CompareData(baseValue, benchMarkValue));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to compare Protocols: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * add the extracted data to crNetwork according to the netstatDataType
     * @param crNetwork
     * @param key
     * @param compareData
     * @param netstatDataType
     */
    private static void addData(CompareReportNetstat crNetwork, String key, CompareData compareData, NetstatDataType netstatDataType) {
        // Any type other than HOST or TCP_STATE falls through the switch and adds nothing to
        // crNetwork.
        switch (netstatDataType) {
            case HOST:
                crNetwork.addHost(key, compareData);
                break;
            case TCP_STATE:
                crNetwork.addTCPState(key, compareData);
                break;
        }
        return;
    }
}
