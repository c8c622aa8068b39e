// Stand-in for a Google Play services pending result (services not rebuilt): the in-process calls finish at once, so await() returns the result.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
