// Stand-in for Intercom's message preview corner (customer messaging service, not rebuilt).
package io.intercom.android.sdk.preview;

public enum IntercomPreviewPosition {
    BOTTOM_LEFT
}
