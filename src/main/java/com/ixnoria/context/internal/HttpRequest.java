package com.ixnoria.context.internal;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds options for HTTP requests. Define via method chaining and call {@link #execute()} to
 * actually send the request.
 */
public class HttpRequest {

    public static enum HttpMethod {
        GET, POST, PUT, PATCH, DELETE
    }

    /**
     * Method and uri are fixed when the client creates the request; every other option is set by
     * chaining.
     */
    final HttpMethod method;
    final String uri;

    /**
     * Both maps stay null until the first add, so the string form shows null rather than an empty
     * map.
     */
    Map<String, Object> params;
    Map<String, Object> headers;
    Object body;
    boolean bodyIsStream;

    Boolean defaultUseCaches;
    Boolean followRedirects;
    Long ifModifiedSince;

    boolean useCaches;
    Integer connectTimeout;
    Integer readTimeout;
    Long timeoutMillis;
    boolean compress;
    boolean multipart;
    int retryCount;
    boolean keepAlive;

    private final HttpClient client;

    HttpRequest(HttpClient client, HttpMethod method, String uri) {
        this.client = client;
        this.method = method;
        this.uri = uri;
        // The cache default is copied from the client's followRedirects flag, not from a caching
        // setting.
        this.defaultUseCaches = client.followRedirects;
        this.followRedirects = client.followRedirects;
    }

    /**
     * Adds a request parameter.
     */
    public HttpRequest addParam(String name, Object value) {
        if (params == null) {
            // A LinkedHashMap keeps parameters in insertion order; adding an existing name
            // replaces its value in its first position.
            params = new LinkedHashMap<String, Object>();
        }

        params.put(name, value);
        return this;
    }

    public HttpRequest addParams(Map<String, Object> params) {
        // Null is rejected here, while addHeaders does no such check and fails inside putAll on a
        // null map.
        Preconditions.checkNotNull(params, "params");
        if (this.params == null)
            this.params = new LinkedHashMap<String, Object>();

        this.params.putAll(params);

        return this;
    }

    public HttpRequest addHeaders(Map<String, Object> headers) {
        if (this.headers == null)
            this.headers = new LinkedHashMap<String, Object>();

        this.headers.putAll(headers);

        return this;
    }

    /**
     * Sets the body of the request. Body is not allowed for GET and DELETE methods.
     *
     * @param body either an Object, a {@link File} or an {@link java.io.InputStream}.
     */
    public HttpRequest setBody(Object body) {
        // The check runs at call time, so setting a body on GET or DELETE fails immediately
        // instead of at execute.
        if (method == HttpMethod.GET || method == HttpMethod.DELETE) {
            throw new IllegalStateException("body not allowed for request method " + this.method);
        }

        this.body = body;
        // Files and input streams are flagged as streams; any other object, including null, is
        // not.
        this.bodyIsStream = (body instanceof File || body instanceof InputStream);
        return this;
    }

    /**
     * Marks the request body to be compressed.
     */
    public HttpRequest compressBody() {
        this.compress = true;
        return this;
    }

    public HttpRequest enableMultipart() {
        this.multipart = true;
        return this;
    }

    public HttpRequest setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
        return this;
    }

    /**
     * Sets the timeout for establishing a connection with the server.
     */
    public HttpRequest setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    /**
     * Sets the read timeout after connecting to the server, in milliseconds.
     */
    public HttpRequest setReadTimeout(int readTimeoutInMillis) {
        this.readTimeout = readTimeoutInMillis;
        return this;
    }

    /**
     * Sends this request through the {@link HttpClient} that created it and fetches the response.
     *
     * @throws RequestException If the request failed.
     */
    public HttpResponse execute() throws RequestException {
        // Sending goes through the creating client, so the client's settings apply.
        return client.execute(this);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(HttpRequest.class.getSimpleName());
        buf.append("[");
        // Body and timeouts are left out of this string form.
        buf.append("method=")
                .append(method.name())
                .append(",uri=")
                .append(uri)
                .append(",params=")
                .append(params)
                .append(",headers=")
                .append(headers)
                .append(",compress=")
                .append(compress)
                .append(",multipart=")
                .append(multipart)
                .append(",retryCount=")
                .append(retryCount)
                .append("]");
        return buf.toString();
    }
}
