/*
 * Supplies the storage bucket name. A configured bucket name wins; otherwise, when an access key
 * is set, CloudUtil derives the name; otherwise the name is null. The default is computed once,
 * when the class is initialised.
 */
package com.renvalor.ycrash.util;

import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;

public class YCS3FormBuilder {
	public static final String DEFAULT_BUCKET_NAME = computeDefaultBucketName();
	private static String unitTestBucket;

	public static String ycrashBucket() {
		// A test override set through setUnitTestBucket takes precedence; setting a value that
		// StringUtil.isValid rejects restores the default.
		if(StringUtil.isValid(unitTestBucket)) {
			return unitTestBucket;
		}
		return DEFAULT_BUCKET_NAME;
	}
	
	/*
	 * This method should only be used from test cases
	 */
	public static void setUnitTestBucket(String unitTestB) {
		unitTestBucket = unitTestB;
	}

	public static String computeDefaultBucketName() {
		String configuredBucket = StorageConfigurations.bucketName();
		if(StringUtil.isValid(configuredBucket)) {
			return configuredBucket;
		}
		if(StringUtil.isValid(StorageConfigurations.accessKey())) {
			return CloudUtil.getDefaultBucketName(App.getApp());
		}
		return null;
	}
}
