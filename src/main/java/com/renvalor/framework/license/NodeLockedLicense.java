/*
 * Admits client machines by remote address, up to the count of the node-locked limit.
 * setLicenseLimitType must run before init, which rejects a missing limit or a count below one.
 * accept then checks each request against a static set shared by all threads. It adds unseen
 * addresses while room remains and throws IllegalAccessException with the filled-in denial message
 * once the set is full. This class never removes an admitted address, so each one keeps its place
 * until the JVM restarts.
 */
package com.renvalor.framework.license;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.renvalor.util.TextBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NODE_LOCKED=n licence: only n client machines (remote addresses) may use the server; the first n
 * seen are locked in until restart.
 */
public class NodeLockedLicense {
    /**
     * The @{allowed} placeholder matches the "allowed" key that accept puts in its map.
     */
    public static final String ERROR_MESSAGE = "<h3>Access Denied</h3> As per your license, only @{allowed} machines are allowed "
            + "to use this server. " + UserLicenseLimit.SALES_CONTACT;

    private static final Logger s_logger = LogManager.getLogger(NodeLockedLicense.class);

    /**
     * A concurrent set, so the unlocked contains check in accept can run while another thread
     * adds.
     */
    private static final Set<String> s_nodes = ConcurrentHashMap.newKeySet();

    private static UserLicenseLimit s_nodeLockedLimitType = null;

    public static void setLicenseLimitType(UserLicenseLimit licenseLimitType) {
        s_nodeLockedLimitType = licenseLimitType;
    }

    /** A node-locked licence must allow at least one machine. */
    public static void init() throws IllegalAccessException {
        if (s_nodeLockedLimitType == null || s_nodeLockedLimitType.getCount() < 1) {
            throw new IllegalAccessException(getInitializationErrMessage());
        }
    }

    public static String getInitializationErrMessage() {
        return "Your license allows no machine to use this server. " + UserLicenseLimit.SALES_CONTACT;
    }

    public static boolean accept(HttpServletRequest request, HttpServletResponse response) throws IllegalAccessException {
        String node = request.getRemoteAddr();
        // An address already admitted returns at once without taking the lock.
        if (s_nodes.contains(node)) {
            return true;
        }
        // The lock makes the size check and the add a single step, so two new machines cannot both
        // take the last free place.
        synchronized (s_nodes) {
            if (s_nodeLockedLimitType != null && s_nodes.size() < s_nodeLockedLimitType.getCount()) {
                s_nodes.add(node);
                s_logger.info(node + " - machine added, it's within the license limit");
                return true;
            }
        }
        Map<String, Object> inputMap = new HashMap<>(1);
        // For example, with a count of 2 and addresses A and B admitted, a request from C is
        // refused with "only 2 machines". When no limit type was set, 0 is shown.
        inputMap.put("allowed", s_nodeLockedLimitType != null ? s_nodeLockedLimitType.getCount() : 0);
        throw new IllegalAccessException(TextBuilder.buildText(ERROR_MESSAGE, inputMap));
    }

    /**
     * Returns true for a loopback or wildcard address, or for the address that this host's own
     * name resolves to. Any exception, such as the local host name not resolving, yields false.
     */
    public static boolean isRequestFromLocalHost(HttpServletRequest request) {
        try {
            InetAddress address = InetAddress.getByName(request.getRemoteAddr());
            return address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || InetAddress.getLocalHost().getHostAddress().equals(address.getHostAddress());
        } catch (Exception e) {
            return false;
        }
    }
}
