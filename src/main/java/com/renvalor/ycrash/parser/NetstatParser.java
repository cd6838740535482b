/*
 * Turns netstat output into NetstatData holding one table per heading line. computeLineType sorts
 * each line into heading, row or other. A heading starts a new table and records whether it has a
 * PID column. A row is parsed according to its token count into a Unix or a Windows-style layout.
 * When a pid is supplied and the current heading has a PID column, only rows for that pid are
 * kept. Any exception stops the scan and returns the tables built so far.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.netstat.NetstatData;
import com.renvalor.ycrash.entity.netstat.NetstatRow;
import com.renvalor.ycrash.entity.netstat.NetstatTable;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetstatParser {
    private static final Logger s_logger = LogManager.getLogger(NetstatParser.class);
    public enum LineType {
        TABLE_HEADING,
        ROW,
        OTHER
    }
    public static final String PID = "PID";
    public static final String FORWARD_SLASH = "/";
    public  static final String ADDRESS = "address";
    public  static final String ADDR = "addr";

    public static NetstatData parse(List<String> content, String pid) {
        NetstatData netstatData = new NetstatData();
        NetstatTable table = null;
        // This is reset at each heading; the check is case-sensitive and looks at the raw heading
        // line.
        boolean isPIDExistsInNetstat = Boolean.FALSE;
        try {
            for (String line : content) {
                LineType lineType = computeLineType(line);
                switch (lineType) {
                    case TABLE_HEADING:
                        table = new NetstatTable();
                        isPIDExistsInNetstat = line.contains(PID);
                        netstatData.addNetstatTable(table);
                        break;
                    case ROW:
                        NetstatRow row = parseNetstatRow(line);
                        // Rows that appear before any heading still get a table, created at that
                        // point.
                        if (table == null) {
                            table = new NetstatTable();
                            netstatData.addNetstatTable(table);
                        }

                        if (StringUtil.isValid(pid) && isPIDExistsInNetstat) {
                            // The pid argument must be numeric; otherwise the parse throws and the
                            // scan stops with what has been gathered so far.
                            if (Long.parseLong(pid) == row.getPid().longValue()) {
                                table.addNetstatRow(row);
                            }
                        } else {
                            table.addNetstatRow(row);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse Netstat: " + ExceptionUtil.getDetails(e));
        }
        return netstatData;
    }

    /**
     * countTokens does not consume tokens, so both checks see the full count. Exactly 5 tokens
     * (proto, local, foreign, state, pid/program) goes to the Go path, more than 5 goes to the
     * Unix layout, and fewer than 5 goes to the Windows layout.
     */
    protected static NetstatRow parseNetstatRow(String line) {
        try {
            StringTokenizer tokenizer = new StringTokenizer(line, " ");
            if (tokenizer.countTokens() == 5) {
                return parseGoNetstatRow(tokenizer);
            } else if (tokenizer.countTokens() > 4) {
                return parseUnixNetstatRow(tokenizer);
            } else {
                return parseWindowsNetstatRow(tokenizer);
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse NetstatRow: " + line + ", because: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    private static NetstatRow parseGoNetstatRow(StringTokenizer tokenizer) {
        NetstatRow netstatRow = parseWindowsNetstatRow(tokenizer);
        return netstatRow;
    }

    private static NetstatRow parseWindowsNetstatRow(StringTokenizer tokenizer) {
        String protocol = null;
        if (tokenizer.hasMoreTokens()) {
            protocol = tokenizer.nextToken();
        }

        String localAddress = null;
        if (tokenizer.hasMoreTokens()) {
            localAddress = tokenizer.nextToken();
        }

        String foreignAddress = null;
        if (tokenizer.hasMoreTokens()) {
            foreignAddress = tokenizer.nextToken();
        }

        String state = null;
        if (tokenizer.hasMoreTokens()) {
            String stateToken = tokenizer.nextToken();
            // The state is kept only when its first character is a letter.
            if (Character.isAlphabetic(stateToken.codePointAt(0))) {
                state = stateToken;
            }
        }

        long pid = 0;
        if (tokenizer.hasMoreTokens()) {
            // Tokens such as "1367/RssMonitor" keep only the part before '/'; a non-numeric pid
            // part becomes 0.
            String[] pidAndProgramName = tokenizer.nextToken().split(FORWARD_SLASH);
            pid = parseLong(pidAndProgramName[0]);
        }
        return new NetstatRow(Long.valueOf(pid), protocol, localAddress, foreignAddress, state);
    }
    /**
     * Proto Recv-Q Send-Q Local Address           Foreign Address
     * tcp        0      0 127.0.0.1:8080          0.0.0.0:*               LISTEN      1367/RssMonitor
     *
     * @param tokenizer
     */
    private static NetstatRow parseUnixNetstatRow(StringTokenizer tokenizer) {
        String protocol = null;
        if (tokenizer.hasMoreTokens()) {
            protocol = tokenizer.nextToken();
        }

        long receiveQ = 0;
        if (tokenizer.hasMoreTokens()) {
            receiveQ = parseLong(tokenizer.nextToken());
        }
        long sendQ = 0;
        if (tokenizer.hasMoreTokens()) {
            sendQ = parseLong(tokenizer.nextToken());
        }

        String localAddress = null;
        if (tokenizer.hasMoreTokens()) {
            localAddress = tokenizer.nextToken();
        }

        String foreignAddress = null;
        if (tokenizer.hasMoreTokens()) {
            foreignAddress = tokenizer.nextToken();
        }

        String state = null;
        String pidToken = null;
        if (tokenizer.hasMoreTokens()) {
            String stateToken = tokenizer.nextToken();
            if (Character.isAlphabetic(stateToken.codePointAt(0))) {
                state = stateToken;
            } else {
                pidToken = stateToken;
            }
        }

        long pid = 0;
        if (pidToken == null && tokenizer.hasMoreTokens()) {
            pidToken = tokenizer.nextToken();
        }
        if (pidToken != null) {
            String[] pidProgramName = pidToken.split(FORWARD_SLASH);
            pid = parseLong(pidProgramName[0]);
        }
        return new NetstatRow(Long.valueOf(pid), protocol, Long.valueOf(receiveQ), Long.valueOf(sendQ), localAddress,
                foreignAddress, state);
    }

    /**
     * Any parse failure, such as "-" or null, yields 0 instead of an exception.
     */
    protected static long parseLong(String token) {
        try {
            return Long.parseLong(token);
        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * Rows are matched by prefix after lowercasing, so "TCP", "tcp6" and "udp6" lines count as
     * rows too.
     */
    public static final String[] PROTOCOLS = {"tcp", "udp", "icmp", "ip"};

    public static LineType computeLineType(String line) {
        LineType lineType = LineType.OTHER;
        try {
            line=line.toLowerCase();
            line=line.trim();
            // Heading detection runs before protocol matching, so any line containing "addr" is
            // treated as a heading even when it starts with a protocol.
            if(line.contains(ADDRESS) || line.contains(ADDR)){
                lineType = LineType.TABLE_HEADING;
            } else {
                for (String protocol : PROTOCOLS) {
                    if (line.startsWith(protocol)) {
                        lineType = LineType.ROW;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to computeLineType: " + ExceptionUtil.getDetails(e));
        }
        return lineType;
    }
}
