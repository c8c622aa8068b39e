/*
 * Prepares the parts of an HTTP request on an HttpURLConnection and turns the response stream back
 * into text. prepareBody picks a content type from what the request carries, can gzip the bytes,
 * and records the sizes before and after on the HttpResponse. wrapEncoding, readFully and the two
 * store methods then decode, drain and keep a response body. multipartHeader and multipartFooter
 * frame a single file part, and they use the same boundary that prepareMultipart puts in the
 * Content-Type.
 */
package com.ixnoria.context.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of {@link HttpClient}: query and form encoding, headers, bodies, multipart parts and
 * response decoding.
 */
final class HttpUtils {

    private static final String BOUNDARY = "----IxnoriaBoundary7MA4YWxk";
    private static final String CRLF = "\r\n";

    private HttpUtils() {
    }

    /**
     * Joins the entries as key=value pairs with both sides URL-encoded as UTF-8, in the map's
     * iteration order. For example {a=1, b="x y"} gives "a=1&b=x+y", because URLEncoder turns a
     * space into '+'. Values pass through String.valueOf, so a null value becomes the text "null".
     * An empty map gives "".
     */
    static String buildQuery(Map<String, Object> params) throws RequestException {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                // Puts a separator before every pair except the first.
                if (sb.length() > 0)
                    sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this path is not expected to run; no response exists
            // yet, so none is attached.
            throw new RequestException(e, RequestException.ErrorType.ENCODING, null);
        }
        return sb.toString();
    }

    /**
     * A null map leaves the connection as it is; for each key, a later setRequestProperty call
     * replaces an earlier one.
     */
    static void applyHeaders(HttpURLConnection connection, Map<String, Object> headers) {
        if (headers == null)
            return;
        for (Map.Entry<String, Object> e : headers.entrySet())
            connection.setRequestProperty(e.getKey(), String.valueOf(e.getValue()));
    }

    static void prepareMultipart(HttpURLConnection connection, HttpRequest request) {
        // The body's delimiters come from multipartHeader and multipartFooter, and they must use
        // this same boundary for the server to split the parts.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
    }

    static String multipartHeader(String fileName) {
        // Keeps only the text after the last '/', so "/data/logs/a.txt" becomes "a.txt". A name
        // with no '/' gives lastIndexOf -1, so substring(0) keeps the whole name.
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        return "--" + BOUNDARY + CRLF
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"" + CRLF
                + "Content-Type: application/octet-stream" + CRLF + CRLF;
    }

    static String multipartFooter() {
        // The leading CRLF ends the file bytes, and the boundary followed by "--" closes the body.
        return CRLF + "--" + BOUNDARY + "--" + CRLF;
    }

    static void prepareStream(HttpURLConnection connection, HttpRequest request, boolean compress) {
        // Only sets headers. When compress is true, the caller must write gzip data so that the
        // stream matches the Content-Encoding.
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        if (compress)
            connection.setRequestProperty("Content-Encoding", "gzip");
    }

    /**
     * Serializes the body (or, with no body, the form-encoded params); null when there is nothing
     * to send.
     */
    static byte[] prepareBody(HttpURLConnection connection, HttpRequest request, HttpResponse response,
                              boolean compress, int maxBodyBytes) throws IOException, RequestException {
        String contentType;
        byte[] raw;
        Object body = request.body;
        // A body takes precedence over params; params are form-encoded only when there is no body,
        // and with neither there is nothing to send.
        if (body == null) {
            if (request.params == null || request.params.isEmpty())
                return null;
            contentType = "application/x-www-form-urlencoded; charset=UTF-8";
            raw = buildQuery(request.params).getBytes("UTF-8");
        } else if (body instanceof byte[]) {
            contentType = "application/octet-stream";
            raw = (byte[]) body;
        } else {
            // JSONObject and JSONArray are sent as JSON; any other object is sent as the text of
            // its toString.
            contentType = (body instanceof JSONObject || body instanceof JSONArray)
                    ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8";
            raw = body.toString().getBytes("UTF-8");
        }
        connection.setRequestProperty("Content-Type", contentType);
        // contentLength is the size before compression and compressedLength the size after, so
        // they are equal when compress is false. For example, 10000 bytes of JSON gzipped to 1200
        // gives 10000 and 1200.
        response.contentLength = raw.length;
        if (compress) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                GZIPOutputStream gz = new GZIPOutputStream(bos);
                gz.write(raw);
                // close writes the gzip trailer; reading the bytes before it would give an
                // incomplete stream.
                gz.close();
            } catch (IOException e) {
                throw new RequestException(e, RequestException.ErrorType.GZIP_IO, response);
            }
            raw = bos.toByteArray();
            // The header is set only after compression has succeeded.
            connection.setRequestProperty("Content-Encoding", "gzip");
            response.gzipped = true;
        }
        response.compressedLength = raw.length;
        // A limit of 0 or less turns the check off. Going over the limit is only logged, and the
        // body is still returned.
        if (maxBodyBytes > 0 && raw.length > maxBodyBytes)
            AcxLog.logInfo("HttpUtils", "[restapi] body of " + raw.length + " bytes exceeds " + maxBodyBytes);
        return raw;
    }

    static InputStream wrapEncoding(String contentEncoding, InputStream in) throws IOException, RequestException {
        // A null stream, no encoding, or "identity" returns the stream unwrapped; the comparisons
        // ignore case.
        if (in == null || contentEncoding == null || contentEncoding.equalsIgnoreCase("identity"))
            return in;
        if (contentEncoding.equalsIgnoreCase("gzip"))
            return new GZIPInputStream(in);
        if (contentEncoding.equalsIgnoreCase("deflate"))
            return new InflaterInputStream(in);
        // Any other encoding, such as "br", throws.
        throw new RequestException("unsupported content encoding " + contentEncoding,
                RequestException.ErrorType.UNSUPPORTED_CONTENT_ENCODING, null);
    }

    /**
     * A null stream gives null, which the store methods then turn into "".
     */
    static byte[] readFully(InputStream in) throws IOException {
        if (in == null)
            return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copy(in, bos);
        return bos.toByteArray();
    }

    /**
     * Reads until -1 and returns the number of bytes copied; both streams are left open for the
     * caller.
     */
    static int copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * The bytes are decoded as UTF-8 whatever charset the response declares; a null body is stored
     * as "".
     */
    static void storeSuccessBody(HttpResponse response, byte[] body) throws IOException {
        response.body = body == null ? "" : new String(body, "UTF-8");
    }

    static void storeErrorBody(HttpResponse response, byte[] body) throws IOException {
        response.errorBody = body == null ? "" : new String(body, "UTF-8");
    }
}
