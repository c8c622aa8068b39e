/*
 * Wraps a failed request with an error category and, when one exists, the response received. Each
 * category carries a short code string exposed through getCode.
 */
package com.ixnoria.context.internal;

public class RequestException extends Exception {

    public static enum ErrorType {
        MALFORMED_URL("f_cmu"),
        NETWORK_IO("f_cio"),
        GZIP_IO("f_czi"),
        JSON("f_cjs"),
        WAIT_INTERRUPT("f_cin"),
        ENCODING("f_cen"),
        UNSUPPORTED_CONTENT_ENCODING("f_cco");

        private final String code;

        ErrorType(String code) { this.code = code; }
        public String getCode() { return code; }
    }

    private ErrorType errorType;
    private HttpResponse response;

    /**
     * response may be null, as when a retry wait is interrupted before any response exists.
     */
    public RequestException(String message, ErrorType type, HttpResponse response) {
        super(message);
        this.errorType = type;
        this.response = response;
    }

    /**
     * Use this form to keep the underlying exception, which the retry policy inspects through
     * getCause.
     */
    public RequestException(Throwable cause, ErrorType type, HttpResponse response) {
        super(cause);
        this.errorType = type;
        this.response = response;
    }

    public HttpResponse getResponse() {
        return this.response;
    }

    public ErrorType getErrorType() {
        return this.errorType;
    }
}
