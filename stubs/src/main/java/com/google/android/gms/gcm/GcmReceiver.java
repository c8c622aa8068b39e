// Stand-in for the push broadcast receiver (push service, not rebuilt): hands a received push on to this app's service for the same action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent message = new Intent(intent.getAction()).setPackage(context.getPackageName());
        if (intent.getExtras() != null) {
            message.putExtras(intent.getExtras());
        }
        // No wake lock is held here, unlike Google's GcmReceiver, which starts the service
        // wakefully.
        context.startService(message);
    }
}
