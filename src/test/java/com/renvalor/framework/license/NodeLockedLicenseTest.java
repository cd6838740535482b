/*
 * Checks that a NODE_LOCKED limit of one admits the first remote address, and admits it again, but
 * refuses a second address. The limit is static state set through
 * NodeLockedLicense.setLicenseLimitType.
 */
package com.renvalor.framework.license;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * NODE_LOCKED=n: the first n machines are locked in, any further one is refused.
 */
class NodeLockedLicenseTest {

    /**
     * Only the remote address matters here; the path is any page.
     */
    private static MockHttpServletRequest from(String address) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/yc-index.jsp");
        request.setRemoteAddr(address);
        return request;
    }

    @Test
    void onlyTheLicensedMachinesPass() throws Exception {
        NodeLockedLicense.setLicenseLimitType(UserLicenseLimit.build("NODE_LOCKED", 1));
        assertTrue(NodeLockedLicense.accept(from("10.1.1.1"), null));
        // The same machine asking again is still accepted, so a repeat visit does not use up
        // another slot.
        assertTrue(NodeLockedLicense.accept(from("10.1.1.1"), null));
        // A second address beyond the limit of one raises IllegalAccessException rather than
        // returning false.
        assertThrows(IllegalAccessException.class, () -> NodeLockedLicense.accept(from("10.1.1.2"), null));
    }
}
