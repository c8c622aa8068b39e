// Stand-in for Branch (referral link service, not rebuilt): one instance that does nothing.
package io.branch.referral;

import android.content.Context;

public class Branch {
    private static final Branch INSTANCE = new Branch();

    public static Branch getInstance(Context context) {
        return INSTANCE;
    }
}
