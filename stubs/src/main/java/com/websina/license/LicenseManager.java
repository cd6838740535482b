/*
 * STAND-IN for the outside licence library com.websina.license.LicenseManager, which is not served
 * by any registry. Written only from the members this project calls. It ALWAYS REFUSES: no licence
 * file is found, the licence is not valid, it holds no features and has no days left. Nothing in
 * this project may replace it with one that passes.
 */
package com.websina.license;

public final class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /** No licence file is ever found. */
    public boolean isLicenseFileFound() {
        return false;
    }

    /** The licence is never valid. */
    public boolean isValid() {
        return false;
    }

    /** The licence holds no features. */
    public String getFeature(String name) {
        return null;
    }

    /** No days are left. */
    public int daysLeft() {
        return 0;
    }
}
