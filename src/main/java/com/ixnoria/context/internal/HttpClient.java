/*
 * Builds and runs HTTP requests over HttpURLConnection. get, post, put and delete resolve the path
 * against a base URI and return an HttpRequest. execute runs that request once or under a retry
 * policy, and executeOnce opens the connection, applies SSL, method, redirect, cache, timeout and
 * header settings, writes any body and reads the whole response into an HttpResponse before
 * disconnecting. Default headers, the default base URI, both timeouts and the body limit are
 * static, so they are shared by every client. Base URI, SSL settings, extra headers and retry
 * policy belong to each instance.
 */
package com.ixnoria.context.internal;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient {
	static final String TAG = HttpClient.class.getSimpleName();

	static final byte[] EMPTY_BODY = new byte[0];
	/**
	 * The runtime class of byte[], taken from an empty array.
	 */
	static final Class byteArrayClass = EMPTY_BODY.getClass();

	/**
	 * Shared by every client. Insertion order is kept so headers are applied in the order they
	 * were set.
	 */
	static final Map<String, Object> defaultHeaders = new LinkedHashMap<String, Object>();

	static String defaultBaseUri;

	/**
	 * Used by applyTimeouts when a request sets no timeout of its own. The value is in
	 * milliseconds, so this is 10 seconds.
	 */
	static Integer connectTimeout = 10000;
	/**
	 * Default read timeout in milliseconds, 180 seconds.
	 */
	static Integer readTimeout = 180000;
	/**
	 * Passed unchanged to HttpUtils.prepareBody for every non-stream body.
	 */
	static int maxBodyBytes = -1;

	SSLSocketFactory sslSocketFactory;
	HostnameVerifier hostnameVerifier;

	RetryPolicy retryPolicy;

	Boolean followRedirects;
	Map<String, Object> extraHeaders;
	String baseUri;

	final public static HttpClient create() {
		return new HttpClient();
	}

	/**
	 * Each new client writes User-Agent into the shared static map. A header removed earlier
	 * through setDefaultHeader comes back as soon as another client is created.
	 */
	private HttpClient() {
		setDefaultHeader("User-Agent", "com.example.sdk/1.0");
	}

	/**
	 * A null value removes the header instead of storing null.
	 */
	public static void setDefaultHeader(String name, Object value) {
		if (value != null)
			defaultHeaders.put(name, value);
		else
			defaultHeaders.remove(name);
	}

	public void setBaseUri(String baseUri) {
		this.baseUri = baseUri;
	}

	public String getBaseUri() {
		return baseUri;
	}

	public HttpRequest get(String pathOrUri) {
		Preconditions.checkNotNull(pathOrUri, "pathOrUri");
		EventLogger.log(System.currentTimeMillis(), EventLogger.EventType.GET, pathOrUri);
		return new HttpRequest(this, HttpRequest.HttpMethod.GET, resolveUrl(pathOrUri));
	}

	public HttpRequest post(String pathOrUri) {
		Preconditions.checkNotNull(pathOrUri, "pathOrUri");
		EventLogger.log(System.currentTimeMillis(), EventLogger.EventType.POST, pathOrUri);
		return new HttpRequest(this, HttpRequest.HttpMethod.POST, resolveUrl(pathOrUri));
	}

	public HttpRequest put(String pathOrUri) {
		Preconditions.checkNotNull(pathOrUri, "pathOrUri");
		return new HttpRequest(this, HttpRequest.HttpMethod.PUT, resolveUrl(pathOrUri));
	}

	public HttpRequest delete(String pathOrUri) {
		Preconditions.checkNotNull(pathOrUri, "pathOrUri");
		return new HttpRequest(this, HttpRequest.HttpMethod.DELETE, resolveUrl(pathOrUri));
	}

	private String resolveUrl(String pathOrUri) {
		Preconditions.assertNotNull(pathOrUri, "pathOrUri");
		if (!pathOrUri.startsWith("http://")
		        && !pathOrUri.startsWith("https://")) {
			String baseUri = this.baseUri != null ? this.baseUri
			        : defaultBaseUri;
			if (baseUri != null)
				pathOrUri = baseUri + pathOrUri;
		}

		return pathOrUri;
	}

	/**
	 * With retryCount 0 there is one attempt, and its exception propagates. Otherwise up to
	 * retryCount + 1 attempts are made. For example, with retryCount 2, attempts 0 and 1 retry on
	 * a retryable response or exception, and attempt 2 returns its response or throws whatever it
	 * failed with. A missing retry policy is set to DEFAULT on first use and then stays on this
	 * client.
	 */
	HttpResponse execute(HttpRequest request) throws RequestException {
		HttpResponse ret = null;

		if (request.retryCount == 0) {
			ret = executeOnce(request);
		} else {
			if (retryPolicy == null)
				retryPolicy = RetryPolicy.DEFAULT;
			for (int i = 0; i <= request.retryCount; i++) {
				try {
					ret = executeOnce(request);

					if (i >= request.retryCount
					        || !retryPolicy.isRetryableResponse(ret))
						break;
				} catch (RequestException e) {
					if (i >= request.retryCount
					        || !retryPolicy.isRetryableException(e))
						throw e;
				}

				// keepalive requests wait before the next attempt
				if (request.keepAlive)
					retryPolicy.sleepBeforeRetry(i);
			}
		}

		if (ret == null) {
			// should be a defensive error
			throw new IllegalStateException();
		}

		return ret;
	}

	/**
	 * Performs one attempt. Every failure that reaches the outer catch clauses leaves as a
	 * RequestException carrying the partly filled response, and the connection is always
	 * disconnected before return.
	 */
	private HttpResponse executeOnce(HttpRequest request)
	        throws RequestException {
		HttpResponse response = new HttpResponse(request);

		AcxLog.logInfo(TAG, String.format(
		        "[rawdata,serverapi,postlog] _execute: %s ", request.toString()));
		InputStream in = null;
		HttpURLConnection connection = null;

		try {
			// Params are appended as a query string only for GET, only when the URI has no '?'
			// yet, and only when params is non-empty. A URI that already has a query gets none of
			// the params added.
			String uri = request.uri;
			// add query string for GET requests when needed
			if (request.method == HttpRequest.HttpMethod.GET && !uri.contains("?")
			        && request.params != null && !request.params.isEmpty())
				uri += "?" + HttpUtils.buildQuery(request.params);

			URL url = new URL(uri);
			connection = (HttpURLConnection) url.openConnection();

			// SSL settings and the request method must be set before the connection is opened or
			// written to.
			applySslSettings(connection);

			// setRequestMethod() may reject some methods; the workaround
			// falls back to setting the field via reflection.
			setRequestMethodCompat(connection, request.method.name());

			// Follow-redirects is only applied when explicitly set on the
			// request.
			if (request.followRedirects != null)
				connection.setInstanceFollowRedirects(request.followRedirects);

			// Redirect handling above is changed only when the request sets it; otherwise the
			// connection's own default stays.
			connection.setUseCaches(request.useCaches);

			// Connect timeout can be set at ether request level, or put at
			// global default level (HttpClient.connectTimeout)
			applyTimeouts(request, connection);

			// If-Modified-Since is only applied when set on the request
			if (request.ifModifiedSince != null)
				connection.setIfModifiedSince(request.ifModifiedSince);

			// merge default headers with request headers
			HttpUtils.applyHeaders(connection, mergeHeaders(request.headers));

			AcxLog.logInfo(TAG, "[rawdata,serverapi,postlog] uri=" + uri);
			AcxLog.logInfo(TAG,
			        "[rawdata,serverapi,postlog] method=" + request.method);

			// Only methods other than GET and DELETE send a body. GET and DELETE connect
			// explicitly and record zero bytes sent.
			if (request.method != HttpRequest.HttpMethod.GET
			        && request.method != HttpRequest.HttpMethod.DELETE) {
				// A stream body is a File or an InputStream and is copied straight to the
				// connection, not held in memory first.
				if (request.bodyIsStream) {
					connection.setDoOutput(true);

					int length;
					if (request.multipart) {
						HttpUtils.prepareMultipart(connection, request);
						connection.setDoOutput(true);
						connection.setDoInput(true);
						length = writeMultipart(connection, request.body);
					} else {
						HttpUtils.prepareStream(connection, request,
						        request.compress);
						length = writeStream(connection, request.body,
						        request.compress);
					}

					// Both sizes come from the value the write method returned. For multipart that
					// value includes the header and footer.
					response.contentLength = length;
					response.txBytes = length;
				} else {
					// prepareBody may return null, and then no output is enabled and nothing is
					// written.
					byte[] body = HttpUtils.prepareBody(connection, request,
					        response, request.compress, maxBodyBytes);
					if (body != null) {
						connection.setDoOutput(true);
						writeBody(connection, body);
						response.txBytes = body.length;
					}
				}
			} else {
				response.txBytes = 0;
				connection.connect();
			}

			response.connection = connection;
			// Reading the status code sends the request if it has not been sent yet and waits for
			// the reply.
			response.statusCode = connection.getResponseCode();
			response.responseMessage = connection.getResponseMessage();

			// handle HTTP error
			if (response.isSuccessful())
				in = connection.getInputStream();
			else
				in = connection.getErrorStream();

			in = HttpUtils.wrapEncoding(connection.getContentEncoding(), in);

			// The body is read after content decoding, so rxBytes is the decoded length rather
			// than the bytes received on the wire.
			byte[] body = HttpUtils.readFully(in);

			// length after decompression
			if (body != null)
				response.rxBytes = body.length;

			// handle success response
			if (response.isSuccessful()) {
				HttpUtils.storeSuccessBody(response, body);
				AcxLog.logInfo(TAG, "[rawdata,restapi] success: " + response.toString());
			}
			// handle error response
			else {
				HttpUtils.storeErrorBody(response, body);
				AcxLog.logInfo(TAG, "[rawdata,restapi] error: " + response.toString());
			}
		} catch (RequestException e) {
			AcxLog.logInfo(TAG, "[rawdata,restapi] HTTP exception : " + e.getMessage());
			// A RequestException is rethrown unchanged so it is not wrapped a second time by the
			// IOException clause below.
			throw e;
		} catch (MalformedURLException e) {
			// This clause has to come before the IOException clause, because MalformedURLException
			// is a subclass of IOException.
			AcxLog.logInfo(TAG, "[rawdata,restapi] MALFORMED exception : " + e.getMessage());
			throw new RequestException(e,
			        RequestException.ErrorType.MALFORMED_URL, response);
		} catch (IOException e) {
			AcxLog.logInfo(TAG, "[rawdata,restapi] IO exception : " + e.getMessage());
			throw new RequestException(e,
			        RequestException.ErrorType.NETWORK_IO, response);
		} finally {
			// Cleanup ignores close failures so they cannot replace the result or the original
			// exception. The response keeps a reference to the connection even after it is
			// disconnected.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// ignore
				}
			}

			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					// ignore
				}
			}
		}

		return response;
	}

	/**
	 * A request-level value takes priority over the static default. Example: with
	 * request.connectTimeout null, the connection gets 10000 ms. A timeout is applied only when at
	 * least one of the two is non-null.
	 */
	private void applyTimeouts(HttpRequest request, HttpURLConnection connection) {
		if (request.connectTimeout != null|| connectTimeout != null)
			connection
			        .setConnectTimeout(request.connectTimeout != null ? request.connectTimeout
			                : connectTimeout);

		if (request.readTimeout != null || readTimeout != null)
			connection
			        .setReadTimeout(request.readTimeout != null ? request.readTimeout
			                : readTimeout);
	}

	/**
	 * Writes the whole byte array in one call. The stream is closed even when the write fails.
	 */
	private void writeBody(HttpURLConnection connection, byte[] body)
			throws IOException {
		OutputStream os = null;

		try {
			os = connection.getOutputStream();
			os.write(body);
			os.flush();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * A File body is opened and closed here. An InputStream body is read to its end but left open
	 * for the caller. When compress is set, closing the GZIP wrapper writes the gzip trailer. The
	 * returned total is the count that HttpUtils.copy reports.
	 */
	private int writeStream(HttpURLConnection connection, Object body,
	        boolean compress) throws IOException {
		InputStream in;
		boolean needClose = false;

		if (body instanceof File) {
			in = new FileInputStream((File) body);
			needClose = true;
		} else {
			in = ((InputStream) body);
		}

		OutputStream os = null;
		int total = 0;

		try {
			os = connection.getOutputStream();
			if (compress)
				os = new GZIPOutputStream(os);

			total = HttpUtils.copy(in, os);

			os.flush();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}

			if (in != null && needClose) {
				try {
					in.close();
				} catch (Exception e) {

				}
			}
		}
		return total;
	}

	/**
	 * A File body gives its absolute path to the multipart header; a stream body gives an empty
	 * name. The result is dos.size(), the count of all bytes written through this
	 * DataOutputStream, header and footer included. DataOutputStream caps that count at
	 * Integer.MAX_VALUE.
	 */
	private int writeMultipart(HttpURLConnection connection, Object body)
	        throws IOException {
		String fileName = "";
		InputStream in;
		boolean needClose = false;

		if (body instanceof File) {
			fileName = ((File) body).getAbsolutePath();
			in = new FileInputStream((File) body);
			needClose = true;
		} else {
			in = (InputStream) body;
		}

		DataOutputStream dos = null;
		int total = 0;

		try {
			dos = new DataOutputStream(connection.getOutputStream());
			dos.writeBytes(HttpUtils.multipartHeader(fileName));
			HttpUtils.copy(in, dos);
			dos.writeBytes(HttpUtils.multipartFooter());
			total = dos.size();
			dos.flush();

		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
				}
			}

			if ((in != null) && needClose) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}

		return total;
	}

	/**
	 * Changes only HTTPS connections, and only the settings this client has been given. Plain HTTP
	 * connections are left as they are.
	 */
	private void applySslSettings(HttpURLConnection connection) {
		if ((hostnameVerifier != null || sslSocketFactory != null)
		        && connection instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) connection;

			if (hostnameVerifier != null)
				https.setHostnameVerifier(hostnameVerifier);

			if (sslSocketFactory != null)
				https.setSSLSocketFactory(sslSocketFactory);
		}
	}

	/**
	 * Later maps override earlier ones, so request headers beat extra headers, which beat
	 * defaults. Example: default User-Agent "a" and a request User-Agent "b" give "b". Returns
	 * null when every source is empty or absent. When only request headers exist, the request's
	 * own map is returned instead of a copy.
	 */
	Map<String, Object> mergeHeaders(Map<String, Object> requestHeaders) {
		Map<String, Object> headers = null;

		if (!defaultHeaders.isEmpty()) {
			headers = new LinkedHashMap<String, Object>();
			headers.putAll(defaultHeaders);
		}

		if (extraHeaders != null) {
			if (headers == null)
				headers = new LinkedHashMap<String, Object>();
			headers.putAll(extraHeaders);
		}

		if (requestHeaders != null) {
			if (headers != null)
				headers.putAll(requestHeaders);
			else
				headers = requestHeaders;
		}

		return headers;
	}

	/**
	 * A work around for HttpURLConnection bug where the setRequestMethod is not
	 * allowed for some Method types. This hack overrides the method field via
	 * reflection
	 */
	private static void setRequestMethodCompat(
	        final HttpURLConnection httpURLConnection, final String method) {
		AcxLog.logInfo(TAG, "[test] setRequestMethodViaJreBugWorkaround.");
		try {
			httpURLConnection.setRequestMethod(method);
		} catch (ProtocolException protocolEx) {
			// Hack start
			try {
				AcxLog.logInfo(TAG, "[test] protocol exception.");
				AccessController
				        .doPrivileged(new PrivilegedExceptionAction<Object>() {
					        @Override
					        public Object run() throws NoSuchFieldException,
					                IllegalAccessException {
						        try {
							        httpURLConnection.setRequestMethod(method);
						        } catch (ProtocolException ex) {
							        // Apply to a wrapped "delegate" connection
							        final Class<?> httpUrlConnectionClass = httpURLConnection
							                .getClass();
							        try {
								        final Field delegateField = httpUrlConnectionClass
								                .getDeclaredField("delegate");
								        delegateField.setAccessible(true);
								        final HttpURLConnection delegateHttpURLConnection = (HttpURLConnection) delegateField
								                .get(httpURLConnection);
								        setRequestMethodCompat(
								                delegateHttpURLConnection, method);
							        } catch (NoSuchFieldException e) {
								        // ignore
							        } catch (IllegalArgumentException iaEx) {
								        throw new RuntimeException(iaEx);
							        } catch (IllegalAccessException iaEx) {
								        throw new RuntimeException(iaEx);
							        }

							        // Set the "method" field directly, searching
							        // up the class hierarchy
							        Class<?> httpURLConnectionSubClass = httpUrlConnectionClass;
							        while (httpURLConnectionSubClass != null) {
								        try {
									        Field methodField;
									        try {
										        methodField = httpURLConnectionSubClass
										                .getDeclaredField("method");
									        } catch (NoSuchFieldException e) {
										        httpURLConnectionSubClass = httpURLConnectionSubClass
										                .getSuperclass();
										        continue;
									        }
									        methodField.setAccessible(true);
									        methodField.set(
									                httpURLConnection, method);

									        break;
								        } catch (Exception e) {
									        throw new RuntimeException(e);
								        }

							        }
						        }
						        return null;
					        }
				        });
			} catch (PrivilegedActionException e) {
				// Unwraps the privileged-action failure so callers see the original
				// RuntimeException or a RuntimeException around the checked cause.
				final Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				} else {
					throw new RuntimeException(cause);
				}
			}
			// Hack end
		}

	}
}
