/*
 * Holds an AWS SDK HTTP response together with its body as a string. Both fields are final and set
 * only by the constructor.
 */
package com.renvalor.entity;

import com.amazonaws.http.HttpResponse;

/**
 * Answer of the search cluster: the HTTP response and its body text.
 */
public class AWSResponse {
    private final HttpResponse httpResponse;
    private final String body;

    public AWSResponse(HttpResponse httpResponse, String body) {
        this.httpResponse = httpResponse;
        this.body = body;
    }

    public HttpResponse getHttpResponse() { return httpResponse; }
    public String getBody() { return body; }
}
