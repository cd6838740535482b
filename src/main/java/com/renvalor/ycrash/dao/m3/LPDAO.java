/*
 * Declares storing process text and finding its ID by org, app and host.
 */
package com.renvalor.ycrash.dao.m3;

public interface LPDAO {

    void insert(String org, String appName, String processID, String host, String lpTxt);

    String selectLPIDByAppHostSanitizedPS(String org, String appName, String host, String lpTxt);
}
