/*
 * Builds one S3 client from the storage configuration and caches it until the access key, secret,
 * region or endpoint changes. Each call reads the configuration, joins it into a settings string
 * and compares that string with the one the cached client was built from. The method is
 * synchronized, so two callers never build clients at once or see a half-updated cache.
 */
package com.renvalor.util;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * S3 client from storage.xml: the access key pair when given (else the default AWS credential
 * chain), the region, and for S3-compatible stores the endpoint URL with path-style access.
 */
public class S3ClientFactory {

	private static AmazonS3 client;
	private static String clientSettings;

	/**
	 * One client is shared until storage.xml changes.
	 */
	public static synchronized AmazonS3 withEndPointURL() {
		String settings = StorageConfigurations.accessKey() + "|" + StorageConfigurations.secreteKey() + "|"
				+ StorageConfigurations.region() + "|" + StorageConfigurations.endPointURL();
		if (client == null || !settings.equals(clientSettings)) {
			client = build();
			clientSettings = settings;
		}
		return client;
	}

	private static AmazonS3 build() {
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
		String accessKey = StorageConfigurations.accessKey();
		if (StringUtil.isValid(accessKey)) {
			builder.withCredentials(new AWSStaticCredentialsProvider(
					new BasicAWSCredentials(accessKey, StorageConfigurations.secreteKey())));
		}
		String region = StorageConfigurations.region();
		String endPointURL = StorageConfigurations.endPointURL();
		// With an endpoint, the region only names the signing region, and path-style addressing is
		// used unless isS3Endpoint accepts the URL. Without an endpoint, the region alone picks
		// where requests go.
		if (StringUtil.isValid(endPointURL)) {
			builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endPointURL, region))
					.withPathStyleAccessEnabled(!StorageConfigurations.isS3Endpoint(endPointURL));
		} else if (StringUtil.isValid(region)) {
			builder.withRegion(region);
		}
		return builder.build();
	}
}
