/*
 * Builds and sends signed HTTP requests to the search cluster whose settings come from
 * JDBCConnector. generateRequest assembles a request from a path, optional query parameters and an
 * optional JSON body, then signs it with AWS signature version 4. executeRequest runs it on one
 * shared AmazonHttpClient and wraps the status and body in an AWSResponse, or returns null on any
 * failure. Signing must be the last step, since the signature covers method, endpoint, path,
 * parameters, headers and body, and any later change would make it invalid.
 */
package com.renvalor.framework.connector;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.AmazonHttpClient;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.HttpResponseHandler;
import com.renvalor.entity.AWSResponse;
import com.renvalor.util.ExceptionUtil;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Signed (AWS signature v4) calls to the search cluster whose HOST, SERVICE_NAME, ES_REGION,
 * ACCESS_KEY and SECRETE_KEY come from the connector settings (JDBCConnector).
 */
public class AWSElasticSearchConnector {
    private static final Logger s_logger = LogManager.getLogger(AWSElasticSearchConnector.class);
    /**
     * One client with default configuration serves every call, so its connection pool is reused
     * across requests.
     */
    private static final AmazonHttpClient s_client = new AmazonHttpClient(new ClientConfiguration());

    public static Request<?> generateRequest(String path, String json, Map<String, String> params, HttpMethodName method) {
        // The service name given to the request and the one given to the signer must match,
        // because it becomes part of the signed credential scope.
        Request<Void> request = new DefaultRequest<>(JDBCConnector.getServiceName());
        request.setHttpMethod(method);
        request.setEndpoint(URI.create(JDBCConnector.getHost()));
        request.setResourcePath(path);
        if (params != null) {
            params.forEach(request::addParameter);
        }
        if (json != null) {
            // The body is sent as UTF-8 bytes. The Content-Type header is added before signing so
            // the signature covers it.
            request.setContent(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
            request.addHeader("Content-Type", "application/json");
        }
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName(JDBCConnector.getServiceName());
        signer.setRegionName(JDBCConnector.getESRegion());
        signer.sign(request, new BasicAWSCredentials(JDBCConnector.getESAccessKey(), JDBCConnector.getESSecreteKey()));
        return request;
    }

    /** null when the call fails. */
    public static AWSResponse executeRequest(Request<?> request) {
        try {
            return s_client.requestExecutionBuilder()
                    .executionContext(new ExecutionContext(true)).request(request)
                    .errorResponseHandler(new Handler<AmazonServiceException>() {
                        @Override
                        public AmazonServiceException handle(HttpResponse response) throws Exception {
                            AmazonServiceException e = new AmazonServiceException(body(response));
                            e.setStatusCode(response.getStatusCode());
                            return e;
                        }
                    })
                    .execute(new Handler<AWSResponse>() {
                        @Override
                        public AWSResponse handle(HttpResponse response) throws Exception {
                            return new AWSResponse(response, body(response));
                        }
                    }).getAwsResponse();
        } catch (Exception e) {
            s_logger.error("Failed to call the search cluster: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * A response with no content gives an empty string instead of null.
     */
    private static String body(HttpResponse response) throws Exception {
        return response.getContent() == null ? "" : IOUtils.toString(response.getContent(), StandardCharsets.UTF_8);
    }

    /**
     * Both handlers consume the whole body inside handle, so neither needs the connection left
     * open after it returns.
     */
    private abstract static class Handler<T> implements HttpResponseHandler<T> {
        @Override
        public boolean needsConnectionLeftOpen() {
            return false;
        }
    }
}
