/*
 * Configures S3 uploads for heap dumps: the success redirect points at heap-s3-progress.jsp under
 * the request's URL prefix, and size limits depend on the edition.
 */
package com.renvalor.heaphero.util;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.S3FormBuilder;

import javax.servlet.http.HttpServletRequest;

public class HDS3FormBuilder extends S3FormBuilder {

    public static String SUCCESS_URL_PATH = "heap-s3-progress.jsp";

    public static String SUCCESS_URL_SUFFIX =  "/" + SUCCESS_URL_PATH;

    public static String FILE_NAME_DELIMITER = ";;";

    @Override
    public String getSuccessURL(HttpServletRequest request) {
        return ShareURLUtil.urlPrefix(request) + SUCCESS_URL_SUFFIX ;
    }

    // Content upload size limits for the product edition
    public static int EDITION_LIMIT = (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted())? 500*1024*1024 :1536*1024;
    /**
     * Outside enterprise editions this is 350*1024 = 358400, against 1536*1024 = 1572864 for
     * EDITION_LIMIT; in enterprise both are 524288000.
     */
    public static int EDITION_LIMIT_COMPRESSED = (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted())? 500*1024*1024 :350*1024;

    /**
     * Integer.MIN_VALUE widened to long, -2147483648, is what permittedUploadSize returns for
     * every request.
     */
    private static long CONTENT_SIZE = Integer.MIN_VALUE;

    @Override
    public long permittedUploadSize(HttpServletRequest request) {
        return CONTENT_SIZE;
    }

}
