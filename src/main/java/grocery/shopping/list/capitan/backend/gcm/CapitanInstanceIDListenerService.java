/*
 * Keeps the GCM registration token current: when the Instance ID service reports a refresh, a
 * background task fetches a new token and gives it to UserInitializer to save.
 */
package grocery.shopping.list.capitan.backend.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserInitializer;

import java.io.IOException;

public class CapitanInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // Fetch updated token
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String token = initCloudMessaging(getApplicationContext());
                UserInitializer userInitializer = new UserInitializer(getApplicationContext());
                userInitializer.saveNotificationToken(token);
                return null;
            }
        }.execute();
    }

    /**
     * Returns null if getToken throws IOException. onTokenRefresh still passes that null to
     * saveNotificationToken.
     */
    public static String initCloudMessaging(Context context) {
        String token = null;

        InstanceID instanceID = InstanceID.getInstance(context);

        try {
            token = instanceID.getToken(context.getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return token;
    }
}
