/*
 * Picks a GenEmail implementation from app and plan, building a new writer on every call.
 */
package com.renvalor.framework.fm.genemail;

import com.renvalor.entity.UserType;
import com.renvalor.util.App;

/**
 * The follow-up mail writer for a plan and app: GC users get the free-user mails, FastThread users
 * the free or paid ones by plan.
 */
public class GenEmailFactory {

    public static GenEmail generateEmailContent(UserType userType, App app) {
        if (App.FAST_THREAD == app) {
            // Any plan other than BASIC, including null, gets the paid writer; any app but
            // App.FAST_THREAD, including null, falls through to GCFreeUserGenEmail.
            return userType == UserType.BASIC ? new FTFreeUserGenEmail() : new FTPaidUserGenEmail();
        }
        return new GCFreeUserGenEmail();
    }
}
