/*
 * Prepares the fields of a browser POST upload to Amazon S3. build picks an upload directory and
 * file path, and writes a JSON policy that limits the bucket, key prefix, size, ACL and
 * encryption. It then Base64-encodes that policy and signs the encoded text through S3AuthUtil
 * with the static keys, region and s3 service. Subclasses supply only the success redirect URL,
 * and the getters return state that build sets, so read them after it runs. Static helpers pick
 * the bucket through an ordered chain of sources, hold upload size limits and messages, and build
 * a dated license directory path.
 */
package com.renvalor.util;

import com.amazonaws.auth.BasicAWSCredentials;
import com.renvalor.entity.Org;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.lang.util.ChinaUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class S3FormBuilder extends StorageUtil {
	
	private static final Logger s_logger = LogManager.getLogger(S3FormBuilder.class);

	/**
	 * Base64 form of the JSON policy, and the exact text that buildSignature signs; null until a
	 * build succeeds.
	 */
	private String policyDocument;
	
	private String signature;
	
	private String uploadFilePath;
	
	/**
	 * Credential scope (access key, day stamp, region, service, aws4_request), set as a side
	 * effect each time the policy JSON is built.
	 */
	private String awsCredentials;
	
	private String AWSAccessKey = AWS_ACCESS_KEY;
	
	/**
	 * Static initializers run in textual order, so these three values are read once when the class
	 * loads.
	 */
	public static String RENVALOR_BUCKET_NAME = getRenvalorBucketName();
	
	public static String AWS_ACCESS_KEY = StorageConfigurations.accessKey();

	public static String AWS_SECRET_KEY = StorageConfigurations.secreteKey();


	/**
	 * Reloads only the static keys; RENVALOR_BUCKET_NAME and keys already copied into instances
	 * stay as they were.
	 */
	public static void initAWSKeys() {
		AWS_ACCESS_KEY = StorageConfigurations.accessKey();
		AWS_SECRET_KEY = StorageConfigurations.secreteKey();
		s_logger.info("AWS keys initialized!");
	}

	public static final String AWS_SERVICE_S3 = "s3";

	/**
	 * Written into the policy's success_action_redirect condition on each build.
	 */
	public abstract String getSuccessURL(HttpServletRequest request);
	
	/**
	 * A valid name here outranks every other source in getBucketName, for all callers, until it is
	 * replaced.
	 */
	public static void setUnitTestBucket(String bucketName) {
		unitTestBucket = bucketName;
	}
	
	/**
	 * Returns the first source that applies, in this order: the unit test bucket, the org's own
	 * bucket, the YC bucket, the storage configuration, the enterprise hosted name, the fixed
	 * enterprise names, and then the app default. A dashboard instance with an org that has no
	 * bucket returns null, as does any receiver instance that reaches that check.
	 */
	public static String getBucketName(App app, Org org) {
		String bucket = null;
		
		String logMsg = null;

				try {
					// Shd be used for unit testing only
					if (StringUtil.isValid(unitTestBucket)) {
						logMsg = UNIT_TEST;
						bucket = unitTestBucket;
						return bucket;
					}
					
					if (org != null && StringUtil.isValid(org.getBucketName())) {
						logMsg = " Org Name - " + org.getOrgName(); 
						bucket = org.getBucketName();
						return bucket;
					}
					
					// Only a dashboard instance without an org gets the YC bucket. With an org it
					// falls through to the null return below.
					if (org == null && CloudUtil.isDashboardInstance()) {
						bucket = StorageConfigurations.getYCBucketName();
						s_logger.info("Its' dashboard instance and org is not present in session. Bucket name - " + bucket);
						return bucket;
					}
					
					if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
						return null;
					}
					
					if (StringUtil.isValid(StorageConfigurations.bucketName())) {
						logMsg = STORAGE_CONFIG;
						bucket = StorageConfigurations.bucketName();
						return bucket;
					}
					
					if (AppOffering.isEnterpriseHosted()) {
						logMsg = ENTERPRISE_HOSTED;
						// For example, default bucket b and client c give b-c, or b-c-test when
						// the system property parses as true. parseBoolean accepts only true, in
						// any letter case, so yes counts as false.
						bucket = CloudUtil.getDefaultBucketName(app) + "-" + AppOffering.getEnterpriseHostClient();
						String isEEHostedProp = System.getProperty(IS_HOSTED_ENV);
						boolean isEEHosted = StringUtil.isValid(isEEHostedProp) ? Boolean.parseBoolean(isEEHostedProp) : Boolean.FALSE;
						if (isEEHosted) {
							bucket = bucket + "-test";
						}
						return bucket;
					}
					
					if (AppOffering.isEnterprise() && StorageConfigurations.isStorageConfigured()) {
						logMsg = ENTERPRISE_STORAGE_CONFIG;
						// The fixed name depends only on ChinaUtil.isChinese, not on the app.
						bucket = ChinaUtil.isChinese() ? "ycrashdumps-cn" : "ycrashdumps"; 
						return bucket;
					}
					
					logMsg = DEFAULT;
					bucket = CloudUtil.getDefaultBucketName(app);
					return bucket;
					
				} catch (Exception e) {
					s_logger.info("Failed to compute bucketName: " + ExceptionUtil.getDetails(e));
					bucket = CloudUtil.getDefaultBucketName(app);
					return bucket;
				}
	}
	
	
	private static String unitTestBucket;
	private static final String UNIT_TEST = "Bucket name picked up from unit test";
	private static final String STORAGE_CONFIG = "Bucket name picked up from storage configuration";
	private static final String ENTERPRISE_HOSTED = "Bucket name picked up from Enterprise Hosted";
	private static final String ENTERPRISE_STORAGE_CONFIG = "Bucket name picked up from Enterprise storage configuration";
	private static final String DEFAULT = "Bucket name picked up default";
	private static final String IS_HOSTED_ENV = "isHostedEnv";
	
	/**
	 * The policy must be built before the signature, because buildSignature signs the encoded
	 * policyDocument. Failures are only logged, so afterwards the fields may still hold values
	 * from an earlier build, or null.
	 */
	public void build(HttpServletRequest request, App app) {
		try {
			buildPolicyDocument(request, app);
			buildSignature();
		} catch (Exception e) {
			s_logger.error("Severe error. MAJOR PROBLEM. Form will not be submitted: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Each limit is a 1024-based multiple, for example 62914560 = 60 × 1024 × 1024.
	 */
	public static long PUBLIC_CONTENT_SIZE = 62914560l; // 60 MB
	public static long PRO_CONTENT_SIZE = 314572800l; // 300 MB

	public static long ENTERPRISE_CONTENT_SIZE = 107374182400l; // 100GB
	
	public static String ENTERPRISE_CONTENT_SIZE_TEXT = "100GB";

	private static String UPLOAD_DIR = "<<UPLOAD_DIR>>";
	
	private static String SUCCESS_URL = "<<SUCCESS_URL>>";

	public static final String FT_CONTENT_SIZE_EXCEED_PUBLIC = "Apologies. We are offering this as a free service. Your file size is too large. We recommend:<br/>" +
			"1. Break down the file in to smaller files and upload once again<br/>" +
			"2. Please purchase <a href=\"ft-pricing.jsp\"><u>Enterprise Edition</u></a> for 10x faster, secure and unlimited file size uploads";
	
	public static final String FT_CONTENT_SIZE_EXCEED_ENTERPRISE = "Your file size greater than " + ENTERPRISE_CONTENT_SIZE_TEXT + ". We recommend:<br/>" +
			"1. Break down the file in to smaller files and upload once again<br/>" +
			"2. Reach out to " + EmailConfig.supportEmail() + ", if you would like file limit size to be increased.";	
	
	/**
	 * Chosen once when the class loads, so a later offering change does not alter it.
	 */
	public static final String FT_CONTENT_SIZE_EXCEED =  AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() ?
			FT_CONTENT_SIZE_EXCEED_ENTERPRISE :
			FT_CONTENT_SIZE_EXCEED_PUBLIC;
	
	/**
	 * Builds S3_LICENSE_DIR/base64(enterprise)/base64(emailId)/year-month-day/. Field 2 is
	 * Calendar.MONTH, which counts from 0, hence the +1. The month is zero-padded but the day is
	 * not, so month index 2 and day 5 give -03-5.
	 */
	public static String getLicenseDir(String enterprise, Calendar cal, String emailId) {
		String monthStr = "";
		int month = cal.get(2) + 1;
		if (month < 10) {
			monthStr = "0" + month;
		} else {
			monthStr = String.valueOf(month);
		}
		
		StringBuilder licenseDir = new StringBuilder();
		licenseDir.append(S3_LICENSE_DIR)
							.append("/")
							.append(CodecUtil.base64Encode(enterprise))
							.append("/")
							.append(CodecUtil.base64Encode(emailId))
							.append("/")
							.append(cal.get(Calendar.YEAR))
							.append("-")
							.append(monthStr)
							.append("-")
							.append(cal.get(Calendar.DATE))
							.append("/");
		return licenseDir.toString();
	}
	
	/**
	 * This is the same limit that buildPolicyDocument writes into the content-length-range
	 * condition.
	 */
	public long permittedUploadSize(HttpServletRequest request) {
		return AppOffering.permittedUploadSize(request);
	}
	
	/**
	 * When a test upload dir is set, the time-based dir and uploadFilePath are skipped, so
	 * uploadFilePath keeps its previous value.
	 */
	private void buildPolicyDocument(HttpServletRequest request, App app) throws Exception {
		
		String uploadDir = testMethodGetUploadDir(); 

		if (!StringUtil.isValid(uploadDir)) {
			Calendar cal = Calendar.getInstance();
			
			// The parts are not zero-padded: 9:05:07 gives 9-5-7.
			String fileSuffix = cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE)  + "-" + cal.get(Calendar.SECOND);
			uploadDir = getUploadDir(cal);
			this.uploadFilePath = getUploadFilePath(cal, uploadDir, fileSuffix);
		}
		
		long contentSize = AppOffering.permittedUploadSize(request); 
				
		this.policyDocument = getPolicyDocument(uploadDir, contentSize, request, app);

		// The policy is encoded as UTF-8 and then Base64, so it travels as one form field, and
		// removing line breaks keeps it on a single line.
		this.policyDocument = Base64.getEncoder().encodeToString(this.policyDocument.getBytes("UTF-8"))
				.replaceAll("\n", "")
				.replaceAll("\r", "");
		
	}

	private void buildSignature() throws Exception {
		// Reads the static keys at call time, so keys reloaded by initAWSKeys are used here even
		// though getAWSAccessKey returns the instance copy.
		S3AuthUtil s3AuthUtil = new S3AuthUtil(new BasicAWSCredentials(AWS_ACCESS_KEY, AWS_SECRET_KEY),
				StorageConfigurations.region(),
				AWS_SERVICE_S3);
		LocalDateTime localDateTime = LocalDateTime.now();
		this.signature = s3AuthUtil.getSignature(policyDocument, localDateTime).replaceAll("\n", "");
	}

	private String getPolicyDocument(String uploadDir, long contentSize, HttpServletRequest request, App app) {
		
		// One date stamp feeds both the credential scope and x-amz-date, which is fixed at
		// midnight of that day.
		String dateStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		this.awsCredentials = AWS_ACCESS_KEY + "/" + dateStamp + "/"
				+ StorageConfigurations.region() + "/" + AWS_SERVICE_S3 + "/" + "aws4_request";
		// The conditions restrict uploads to the resolved bucket, keys starting with uploadDir, a
		// private ACL, sizes from 0 to contentSize bytes, AES256 server-side encryption, and this
		// credential and algorithm.
		return "{\"expiration\": \""+EXPIRATION_DATE+"\",  "
				+ "\"conditions\": [    "
				+ "{\"bucket\": \""+ getBucketName(app, CloudUtil.getOrg(request)) +"\"},    "
				+ "[\"starts-with\", \"$key\", \""+uploadDir+"\"],    "
				+ "{\"acl\": \"private\"},    "
				+ "{\"success_action_redirect\": \""+getSuccessURL(request)+"\"},    "
				+ "[\"content-length-range\", 0, "+contentSize+"],    "

				+"{\"x-amz-meta-uuid\": \"14365123651274\"},    "
				+"{\"x-amz-server-side-encryption\": \"AES256\"},    "
				+"{\"x-amz-credential\": \"" + this.awsCredentials + "\"},    "
				+"{\"x-amz-algorithm\": \"AWS4-HMAC-SHA256\"},    "
				+"{\"x-amz-date\": \"" + dateStamp + "T000000Z\"}"
				+ "  ]}";
	}

	private String getUSPolicy(String uploadDir, long contentSize, HttpServletRequest request, App app) {
		
		return "{\"expiration\": \""+EXPIRATION_DATE+"\",  "
				+ "\"conditions\": [    "
				+ "{\"bucket\": \""+ getBucketName(app, CloudUtil.getOrg(request)) +"\"},    "
				+ "[\"starts-with\", \"$key\", \""+uploadDir+"\"],    "
				+ "{\"acl\": \"private\"},    "
				+ "{\"success_action_redirect\": \""+getSuccessURL(request)+"\"},    "
				+ "[\"content-length-range\", 0, "+contentSize+"],"
				+ "  ]}";
	}
	
	public String getPolicyDocument() {
		return policyDocument;
	}
	
	public String getSignature() {
		return signature;
	}
	
	public String getAWSAccessKey() {
		return AWSAccessKey;
	}
	
	public String getUploadFilePath() {
		return uploadFilePath;
	}

	/**
	 * When set to a valid value, it replaces the computed upload dir in buildPolicyDocument.
	 */
	private String testUploadDir;

	public String testMethodGetUploadDir() {
		return testUploadDir;
	}
	
	public void testMethodSetUploadDir(String testUploadDir) {
		this.testUploadDir = testUploadDir;
	}
	
	public static String getRenvalorBucketName() {
		return ChinaUtil.isChinese() ? "renvalor.cn" : "renvalor.com";
	}

	/**
	 * Null until a policy has been built on this instance.
	 */
	public String getAWSCredentials() {
		return this.awsCredentials;
	}
}
