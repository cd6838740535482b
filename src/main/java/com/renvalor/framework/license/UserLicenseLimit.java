/*
 * Picks the user-license mode from a license feature string and routes startup, per-request checks
 * and error-message lookups to the node-locked or concurrent handler for that mode. The chosen
 * constant lives in the static s_userLicenseType, which getUserLicenseType fills lazily from the
 * LicenseManager feature and same-package code can set directly. init, accept and
 * getInitializationErrMessage read that field without filling it, so getUserLicenseType or
 * setUserLicenseType has to run first. The parsed count is stored on the enum constant itself, so
 * every reference to that constant sees the same count.
 */
package com.renvalor.framework.license;

import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.ExceptionUtil;
import com.websina.license.LicenseManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum UserLicenseLimit
{
    NODE_LOCKED, CONCURRENT, UNLIMITED;

    private final static Logger s_logger = LogManager.getLogger(UserLicenseLimit.class);

    public static void init() throws IllegalAccessException
    {
        // Nothing is set up until a mode has been chosen, and UNLIMITED needs no setup at all.
        if (s_userLicenseType == null)
            return;

        switch (s_userLicenseType)
        {
        case UNLIMITED:
            return;
        case NODE_LOCKED:
            NodeLockedLicense.init();
            return;
        case CONCURRENT:
            com.renvalor.framework.license.ConcurrentLicense.init();
            return;
        }
    }

    /**
     * Returns true whenever it returns. A request is refused only when a handler throws
     * IllegalAccessException, which is passed on to the caller; any other failure is logged and
     * the request is let through.
     */
    public static boolean accept(HttpServletRequest request, HttpServletResponse response) throws IllegalAccessException
    {

        try
        {
            switch (s_userLicenseType)
            {
            case UNLIMITED:
                return Boolean.TRUE;
            case NODE_LOCKED:
                NodeLockedLicense.accept(request, response);
                break;
            case CONCURRENT:
                ConcurrentLicense.accept(request);
                break;
            }
        }
        catch (IllegalAccessException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            s_logger.error("Failed to handle accept(): " + ExceptionUtil.getDetails(e));
        }
        return Boolean.TRUE;
    }

    public static String getInitializationErrMessage() throws IllegalAccessException
    {
        // With no mode chosen, or with UNLIMITED, there is no error message, so an empty string is
        // returned.
        if (s_userLicenseType == null)
            return "";
        switch (s_userLicenseType)
        {
        case NODE_LOCKED:
            return NodeLockedLicense.getInitializationErrMessage();
        case CONCURRENT:
            return ConcurrentLicense.getInitializationErrMessage();
        }
        return "";
    }

    public static final String SALES_CONTACT = "If you would like to upgrade your license, please contact "
            + "<a href=\"mailto:sales@contact.example\"><u class=\"hh_link\">sales@contact.example.</u></a> Thanks.";

    /**
     * The text has to match a constant name exactly, including case; unknown or null text is
     * logged and gives null rather than an exception.
     */
    public static UserLicenseLimit fromText(String text)
    {
        try
        {
            return UserLicenseLimit.valueOf(text);
        }
        catch (Exception e)
        {
            s_logger.error("Failed to find UserLicenseLimitType from text -  " + text);
            return null;
        }

    }

    /**
     * Unlike fromText, an unknown type name throws here instead of returning null.
     */
    public static UserLicenseLimit build(String type, long count)
    {
        UserLicenseLimit licenseType = UserLicenseLimit.valueOf(type);
        licenseType.setCount(count);
        return licenseType;
    }

    private long count;
    protected static UserLicenseLimit s_userLicenseType;

    public static UserLicenseLimit getUserLicenseType()
    {
        if (s_userLicenseType == null)
        {
            s_userLicenseType = UserLicenseLimit.initLicenseLimitTypes();
        }
        return s_userLicenseType;
    }

    static void setUserLicenseType(UserLicenseLimit userLicenseType)
    {
        UserLicenseLimit.s_userLicenseType = userLicenseType;
    }

    protected static UserLicenseLimit initLicenseLimitTypes()
    {
        s_logger.info("User Licese Limit initialize");
        // Asks the LicenseManager singleton for the feature string that encodes the mode and its
        // count.
        String feature = LicenseManager.getInstance().getFeature(AppOfferingEnum.FEATURE_1);
        return initLicenseLimitTypes(feature);
    }

    /**
     * Takes the first comma-separated token of the form NAME=COUNT whose NAME is a known mode. For
     * example, "FOO=1, CONCURRENT=25" skips FOO and gives CONCURRENT with count 25, which is also
     * handed to ConcurrentLicense. Tokens without '=' or with unknown names are skipped, and if
     * none match the result is UNLIMITED. A null feature or a non-numeric count is logged and
     * turned into an IllegalAccessError.
     */
    protected static synchronized UserLicenseLimit initLicenseLimitTypes(String feature)
    {
        try
        {
            String[] tokens = feature.split(",");
            if (tokens == null || tokens.length == 0)
                return UNLIMITED;
            for (String token : tokens)
            {
                token = token.trim();
                String[] licenseLimitCountTokens = token.split("=");
                if (licenseLimitCountTokens.length > 1)
                {
                    UserLicenseLimit licenseLimitType = fromText(licenseLimitCountTokens[0]);
                    if (licenseLimitType != null)
                    {
                        long count = Long.parseLong(licenseLimitCountTokens[1]);
                        licenseLimitType.setCount(count);
                        if (NODE_LOCKED.equals(licenseLimitType))
                        {
                            NodeLockedLicense.setLicenseLimitType(licenseLimitType);
                        }
                        if (CONCURRENT.equals(licenseLimitType))
                        {
                            ConcurrentLicense.setLicenseLimitType(licenseLimitType);
                        }
                        return licenseLimitType;
                    }
                }
            }
            return UNLIMITED;
        }
        catch (Exception e)
        {
            s_logger.error("Failed to compute license limit types: " + ExceptionUtil.getDetails(e));
            throw new IllegalAccessError("Your License key isn't valid. It doesn't have proper features: " + feature);
        }
    }

    public long getCount()
    {
        return count;
    }

    public void setCount(long count)
    {
        this.count = count;
    }

}
