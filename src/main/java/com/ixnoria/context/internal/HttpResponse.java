/*
 * Carries the outcome of one request: status, message, success and error bodies, byte counts and
 * the originating request, filled in through package-level fields. The status helpers classify by
 * hundreds digit, and toString dumps every field for logging.
 */
package com.ixnoria.context.internal;

import java.net.HttpURLConnection;

/**
 * Represents a response of an HTTP request as sent by HTTP client. Supports fetching the body and examining the status and
 * other metadata.
 */
public class HttpResponse {

    int statusCode;
    String responseMessage;
    String body;
    String errorBody;

    HttpURLConnection connection;
    int txBytes;
    int rxBytes;
    /**
     * Length counters start at zero and gzipped at false until the client records otherwise.
     */
    int contentLength = 0;
    int compressedLength = 0;
    boolean gzipped = false;

    final HttpRequest request;

    HttpResponse(HttpRequest request) {
        this.request = request;
    }

    void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Integer division keeps only the hundreds digit: 204/100 = 2 is success, 199/100 = 1 is not;
     * an unset status of 0 gives 0 and fails both checks.
     */
    public boolean isSuccessful() {
        return (statusCode / 100) == 2;   // 2xx
    }

    /**
     * Same digit test for 5xx: 503/100 = 5, while 499/100 = 4 is not a server error.
     */
    public boolean isServerError() {
        return (statusCode / 100) == 5;   // 5xx
    }

    public int getTxBytes() { return this.txBytes; }

    public int getRxBytes() { return this.rxBytes; }

    public int getContentLength() { return this.contentLength; }

    public int getCompressedLength() { return this.compressedLength; }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(HttpResponse.class.getSimpleName());
        buf.append("[");
        // Includes both full bodies, so the output can be as long as the response.
        buf.append("statusCode=")
                .append(statusCode)
                .append(",tx=")
                .append(txBytes)
                .append(",rx=")
                .append(rxBytes)
                .append(",cont=")
                .append(contentLength)
                .append(",comp=")
                .append(compressedLength)
                .append(",responseMessage=")
                .append(responseMessage)
                .append(",body=")
                .append(body)
                .append(",errorBody=")
                .append(errorBody)
                .append("]");
        return buf.toString();
    }
}
