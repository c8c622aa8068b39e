package com.ixnoria.context.internal;

import java.net.SocketTimeoutException;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * Determines the behaviour if network errors occur.
 */
public class RetryPolicy {

    /** Default delays (in seconds) between retries. */
    protected static final int[] RETRY_DELAYS_SECONDS = {
            1, 2, 4, 7, 12, 20, 30, 60, 120
    };

    /**
     * Shared instance; the policy keeps no state, so one copy is enough.
     */
    static final RetryPolicy DEFAULT = new RetryPolicy();

    /**
     * Tests whether the response should be retried. Responses with status 503 Service
     * Unavailable, 504 Gateway Timeout or any status of 520 and above are retried.
     */
    public boolean isRetryableResponse(HttpResponse response) {
        // 500, 501, 502 and 505 through 519 are not retried, while 520 and every higher code are.
        return (response.getStatusCode() == 503 ||
                response.getStatusCode() == 504 ||
                response.getStatusCode() >= 520);
    }

    /**
     * Checks whether the {@link RequestException} caught by the request should trigger a retry of
     * the request.
     *
     * @param exception The caught exception.
     * @return True to retry, false otherwise.
     */
    public boolean isRetryableException(RequestException exception) {
        // Only the wrapped cause decides; an exception built from a message alone has no cause and
        // is never retried.
        Throwable cause = exception.getCause();
        if (cause != null) {

            // "connection reset by peer"?
            if (cause instanceof SSLException) {
                SSLException sslException = (SSLException) cause;
                // Matches on the exception text, lowercased with a fixed locale so the match does
                // not vary with the device language.
                if (sslException.toString().toLowerCase(Locale.US).contains("connection reset by peer")) {
                    return true;
                }
            }

            // in case of timeouts
            if (cause instanceof SocketTimeoutException) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sleeps before a retry according to the following schedule: 1s, 2s, 4s, 7s, 12s, 20s, 30s,
     * 60s, 120s (and then 120s for all following retries). The delays are stored in
     * {@link #RETRY_DELAYS_SECONDS}.
     *
     * @param retry Number of the current retry
     * @throws RequestException Thrown if the wait was interrupted.
     */
    public void sleepBeforeRetry(int retry) throws RequestException {
        // Retries past the end of the table reuse the last entry, so retry 3 waits 7 s and retry
        // 20 waits 120 s. A negative retry makes the index out of range.
        long delaySeconds = RETRY_DELAYS_SECONDS[Math.min(retry, RETRY_DELAYS_SECONDS.length - 1)];
        long delayMillis = delaySeconds * 1000;
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException ie) {
            // Setting the interrupt flag again lets callers further up still see the interrupt
            // after it is wrapped.
            Thread.currentThread().interrupt();
            throw new RequestException(ie, RequestException.ErrorType.WAIT_INTERRUPT, null);
        }
    }

}
