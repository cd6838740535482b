/*
 * Lists the feature areas as enum constants, each owning the request URIs that belong to it. Some
 * URIs appear under more than one constant, such as "/1app-receiver" under GC_WEB and FT_WEB.
 * Static helpers build on these constants: they list the products offered in a trial, keep a
 * lazily built map that marks API URIs, find which features a configured list lacks, and parse a
 * comma-separated product list.
 */
package com.renvalor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains all products
 *
 */
public enum Product {

    GC_WEB(
            new String[] {
                    "/gc-index.jsp",
                    "/gceasy-s3-index1.jsp",
                    "/diamondGCUpload",
                    "/diamondGCProcess",
                    "/diamondgc-report.jsp",
                    "/gc-easy-progress.jsp",
                    "/gc-easy-s3-progress.jsp",
					"/1app-receiver",
					"/gc-web-api"
					}),
    GC_API(
            new String[] {
                    "/analyzeGC",
                    "/std-format-api",
                    "/gc-web-api"}),

	GC_DASHBOARD(
			new String[] {
				"/gc-dashboard.jsp",
				"/gc-dashboard-api.jsp"
			}),

    FT_WEB(
            new String[] {
                    "/ft-index.jsp",
                    "/ft-s3-index.jsp",
                    "/fastthreadUpload",
                    "/fastthreadProcess",
                    "/ft-thread-report.jsp",
                    "/ft-thread-report-multi.jsp",
                    "/fastthreadS3Process",
					"/1app-receiver",
					"/ft-web-api"
					}),

    FT_API(
            new String[] {
                    "/threaddump-api",
                    "/fastthread-api",
					"/ft-web-api"
                    }),

    HH_WEB(
            new String[] {
                    "/heap-index.jsp",
                    "/heap-s3-index.jsp",
                    "/heap-dump-upload",
                    "/heap-dump-process",
                    "/heap-dump-s3-process",
                    "/analyze-hd-web",
                    "/my-heap-report",
					"/1app-receiver-heap",
                    "/heap-report2_0.jsp"
					}),

    HH_API(
            new String[] { "/analyze-hd-api"}),
	
	LS_API(
            new String[] {
					"/analyze-log-api"
					}),
	
	LS_WEB(
            new String[] {
					"/yc-report-applog.jsp"
					}),
	
    YC(
            new String[] {
                "/ycrash-receiver",
                "/yc-receiver",
                "/yc-receiver-heap",
                "/yc-fin",
                "/yc-attendance",
				"/yc-compare-report",
				"/m3-history",
				"/m3-receiver",
				"/m3-fin",
				"/bundle-upload",
				"/remote-capture",
				"/deleteReport",
				"/top-data",
	    		"/df-data",
	    		"/vmstat-data",
	    		"/notification",
                "/export-file",
                "/yc-recent-export-summary",
                "/yc-export-summary",
                "/analyze-log-api"
                }),;

    private static final Logger s_logger = LogManager.getLogger(Product.class);

    /**
     * getURIs returns the same array reference given to the constructor, so writing into that
     * array changes the constant's URIs for the whole process.
     */
    private String[] URIs = null;

    private Product(String[] URIs) {
        this.URIs = URIs;
    }

    public String[] getURIs() {
        return URIs;
    }
	
	public static Product[] trialProducts() {
		Product[] products = values();
		// The size assumes exactly one constant is skipped. With the ten constants declared here,
		// the result holds nine, in declaration order.
		Product[] trialProducts = new Product[products.length-1]; // GC_DASHBOARD is excluded from trial products
		int counter = 0;
		for (Product product : products) {
			if (product == GC_DASHBOARD) {
				continue;
			}
			trialProducts[counter++] =  product;
		}
		return trialProducts;
	}
	
	public static boolean isAPIRequest(final String requestURLLastPart) {
		try {
			// Looks the value up as an exact, case-sensitive key. "/analyzeGC" counts as an API
			// request, but "/analyzegc" does not, and neither does any URI left out of the map,
			// such as "/export-file". Every stored value is TRUE, so the lookup works as a
			// membership test.
			Boolean isAPI = getAPIURIs().get(requestURLLastPart);
			return isAPI != null && isAPI;
		} catch (Exception e) {
			s_logger.error("Failed to handle isAPIRequest: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public static String ALL = "ALL";
	/**
	 * Stays null until the first getAPIURIs call builds and caches the map. Because the field is
	 * public, any code that assigns it replaces the cached map.
	 */
	public static Map<String, Boolean> apiURIs = null;
	
	public static Map<String, Boolean> getAPIURIs() {
		if(apiURIs == null) {
			apiURIs = buildAPIURIs();
		}
		return apiURIs;
	}

	/**
	 * Adds every URI from GC_API, FT_API and HH_API, then a fixed list of service URIs. A key
	 * added twice just overwrites TRUE with TRUE, and each call returns a new map.
	 */
	public static Map<String, Boolean> buildAPIURIs() {
		Map<String, Boolean> apiURIs = new HashMap<>();
		for (String apiURI : Product.GC_API.getURIs()) {
			apiURIs.put(apiURI, Boolean.TRUE);
		}
		
		for (String apiURI : Product.FT_API.getURIs()) {
			apiURIs.put(apiURI, Boolean.TRUE);
		}
		
		for (String apiURI : Product.HH_API.getURIs()) {
			apiURIs.put(apiURI, Boolean.TRUE);
		}
		
		// additional API/service URIs
		apiURIs.put("/ycrash-receiver", Boolean.TRUE);
		apiURIs.put("/yc-receiver", Boolean.TRUE);
		apiURIs.put("/yc-receiver-heap", Boolean.TRUE);
		apiURIs.put("/yc-fin", Boolean.TRUE);
		apiURIs.put("/yc-attendance", Boolean.TRUE);
		// "/yc-reader" is added here even though no constant lists it.
		apiURIs.put("/yc-reader", Boolean.TRUE);
		apiURIs.put("/m3-history", Boolean.TRUE);
		apiURIs.put("/m3-receiver", Boolean.TRUE);
		apiURIs.put("/m3-fin", Boolean.TRUE);
		apiURIs.put("/bundle-upload", Boolean.TRUE);
		apiURIs.put("/remote-capture", Boolean.TRUE);
		apiURIs.put("/deleteReport", Boolean.TRUE);
		apiURIs.put("/top-data", Boolean.TRUE);
		apiURIs.put("/df-data", Boolean.TRUE);
		apiURIs.put("/vmstat-data", Boolean.TRUE);
		apiURIs.put("/dashboard-calendar", Boolean.TRUE);
		apiURIs.put("/rca-builder", Boolean.TRUE);
		apiURIs.put("/analyze-log-api", Boolean.TRUE);
		apiURIs.put("/tags", Boolean.TRUE);
		apiURIs.put("/notification", Boolean.TRUE);
		apiURIs.put("/yc-load-report-ft", Boolean.TRUE);
        apiURIs.put("/yc-load-report-gc", Boolean.TRUE);
        apiURIs.put("/yc-load-report-hd", Boolean.TRUE);
		return apiURIs;
	}

    /**
     * Based on the configured features, find the missing features
     * 
     * @param configuredFeatures the configured features
     * @param IC LS_API and LS_WEB are reported as missing only when this is -1
     * @return the features not present in configuredFeatures
     */
    public static List<Product> findMissingProducts(List<Product> configuredFeatures, AtomicInteger IC) {
        // Arrays.asList returns a fixed-size list, so adding to or removing from the list returned
        // on the empty branch throws UnsupportedOperationException.
        List<Product> allFeatures = Arrays.asList(values());

        // if no features are configured, then return all features
        if (configuredFeatures == null || configuredFeatures.size() == 0) {
            return allFeatures;
        }

        List<Product> missingFeatures = new ArrayList<>();

        // We iterate on all features and if that feature is not present in configured features, then
        // we add that missing feature in return object.
        for (Product aFeature : allFeatures) {
        	// LS_API and LS_WEB count as missing only when IC holds -1. With configured [GC_WEB]
        	// and IC at 0, the result holds the other seven constants, and with IC at -1 it holds
        	// nine. IC.get() runs before the contains check, so IC must not be null.
        	if(aFeature == LS_API || aFeature == LS_WEB) {
        		if(IC.get() == -1 && !configuredFeatures.contains(aFeature)) {
        			missingFeatures.add(aFeature);
                }
        	}else if (!configuredFeatures.contains(aFeature))
                missingFeatures.add(aFeature);
        }

        return missingFeatures;
    }

    public static List<Product> getProducts(String rawProductsString) {
        List<Product> features = new ArrayList<>();

        try {
            // Splits the input on commas and trims each entry before Product.valueOf, which needs
            // the exact constant name. For example, "GC_WEB, FT_API" yields [GC_WEB, FT_API].
            String[] featuresString = rawProductsString.split(",");
            for (String featureString : featuresString) {
                if (StringUtil.isValid(featureString)) {
                    // An unknown or lower-case name throws IllegalArgumentException, which ends
                    // the loop in the catch below. As a result, "GC_WEB,bad,FT_API" returns only
                    // [GC_WEB], and a null input also lands in the catch and gives an empty list.
                    Product product = Product.valueOf(featureString.trim());
                    if (product != null)
                        features.add(product);
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed to read features set from license file: " + ExceptionUtil.getDetails(e));
        }

        return features;
    }
}
