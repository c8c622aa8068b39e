/*
 * Callbacks fired when a load starts, then when it succeeds or fails.
 */
package grocery.shopping.list.capitan.backend.rest;

public interface OnLoading {
    public void onLoadingBegin();
    public void onLoadingSuccess();
    public void onLoadingFailure();
}
