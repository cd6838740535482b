/*
 * Signs a browser-upload policy with AWS Signature Version 4. The secret key is folded through a
 * chain of HMAC-SHA256 steps over the date, region, service and a fixed terminator, and the last
 * key signs the policy. Credentials, region and service are fixed per instance, so only the policy
 * and time vary between calls.
 */
package com.renvalor.util;

import com.amazonaws.auth.BasicAWSCredentials;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature Version 4 of a browser-upload policy: the signing key is derived from the secret
 * key, the date (yyyyMMdd), the region and the service, and the signature is the hex HMAC-SHA256
 * of the (base64) policy.
 */
public class S3AuthUtil {

	private static final String HMAC_SHA256 = "HmacSHA256";
	private static final String AWS4_REQUEST = "aws4_request";

	private final BasicAWSCredentials credentials;
	private final String region;
	private final String service;

	public S3AuthUtil(BasicAWSCredentials credentials, String region, String service) {
		this.credentials = credentials;
		this.region = region;
		this.service = service;
	}

	public String getSignature(String policy, LocalDateTime dateTime) throws Exception {
		String dateStamp = dateTime.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		// Each step keys the next HMAC with the previous output; the scheme fixes this order, and
		// any other order gives a signature the store rejects.
		byte[] key = hmac(("AWS4" + credentials.getAWSSecretKey()).getBytes(StandardCharsets.UTF_8), dateStamp);
		key = hmac(key, region);
		key = hmac(key, service);
		key = hmac(key, AWS4_REQUEST);
		return toHex(hmac(key, policy));
	}

	private static byte[] hmac(byte[] key, String data) throws Exception {
		Mac mac = Mac.getInstance(HMAC_SHA256);
		mac.init(new SecretKeySpec(key, HMAC_SHA256));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Two lower-case hex digits per byte, so a 32-byte HMAC gives 64 characters; a
			// negative byte is printed from its low 8 bits, e.g. -1 as "ff".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
