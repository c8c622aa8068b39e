/*
 * Handles a login reply. It merges the returned access token and user locally and starts the sync
 * process. On a first sign-in by a user with an email, it shows a toast on the main thread. It
 * returns true only for a present, non-error reply whose merge succeeds; other cases log and
 * return false.
 */
package grocery.shopping.list.capitan.backend.rest.response.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.Cache;
import com.google.common.base.Strings;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.UserMerger;
import grocery.shopping.list.capitan.backend.database.Syncotron;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.rest.response.entity.AccessTokenUser;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;

public class HandlerResponseLogin extends HandlerResponse<AccessTokenUser> {
    private static final String TAG = HandlerResponseLogin.class.getSimpleName();

    @Override
    public boolean handle(Context context, Response<AccessTokenUser> response) throws InterruptedException {
        boolean success = false;

        if (response != null && !response.isError()) {
            UserMerger userMerger = new UserMerger(
                    context,
                    response.result.accesstoken,
                    response.result.user
            );

            if (userMerger.isMergeSuccess()) {

                User user = userMerger.getMergedUser();
                // Sync is started only after a successful merge, so a failed login never starts
                // it.
                Syncotron.init(context).initSyncProcess();

                success = true;

                // emptyToNull treats both null and an empty string as no email, so the toast shows
                // only for a new user who has an email.
                if (Strings.emptyToNull(user.email) != null && userMerger.isNewUser()) {
                    // handle may run off the main thread, so the toast is posted to the main
                    // looper. It uses Cache.getContext() instead of the context passed to handle.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    Cache.getContext(),
                                    R.string.sign_in_complete,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    });
                }
            } else {
                // The merge failure is only logged; success stays false and no exception is
                // stored.
                Log.e(TAG, "User merge at login failed");
            }
        } else {
            Log.e(TAG, "User isn't synced at login");
        }

        return success;
    }

    @Override
    public void notifyObservers(boolean success) {
        //TODO: implement me
    }
}
