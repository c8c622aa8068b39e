// Stand-in for an Intercom user registration (customer messaging service, not rebuilt).
package io.intercom.android.sdk.identity;

public class Registration {
    public Registration withUserId(String userId) {
        return this;
    }
}
