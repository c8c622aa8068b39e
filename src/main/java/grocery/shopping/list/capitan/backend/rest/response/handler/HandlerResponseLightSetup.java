/*
 * Handles a light setup reply by merging only the returned user, without the category and product
 * tables that HandlerResponseSetup writes. It then saves a login event built from the merged
 * user's apikey. It returns true only when the reply is present, not an error, and the merge
 * succeeds; every other path logs and returns false.
 */
package grocery.shopping.list.capitan.backend.rest.response.handler;

import android.content.Context;
import android.util.Log;

import grocery.shopping.list.capitan.backend.UserMerger;
import grocery.shopping.list.capitan.backend.database.event.builder.LoginEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.rest.entity.Login;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;
import grocery.shopping.list.capitan.backend.rest.response.entity.Setup;

public class HandlerResponseLightSetup extends HandlerResponse<Setup> {
    private static final String TAG = HandlerResponseLightSetup.class.getSimpleName();

    @Override
    public boolean handle(Context context, Response<Setup> response) throws InterruptedException {
        boolean success = false;

        if (response != null && !response.isError()) {
            long start = System.currentTimeMillis();

            // A null access token is passed, so the merge works from the returned user alone.
            UserMerger userMerger = new UserMerger(
                    context,
                    null,
                    response.result.user
            );

            if (userMerger.isMergeSuccess()) {
                User user = userMerger.getMergedUser();

                // The first Login argument is null, and the event is built with false as its flag;
                // only the merged user's apikey is passed.
                new LoginEventBuilder(new Login(null, user.apikey), false)
                        .build()
                        .save();

                success = true;
            } else {
                Log.e(TAG, "User merge at login failed");
            }

            // Timed from before the merge, so the figure includes merging and saving the login
            // event.
            Log.i(TAG, "Write data in DB from setup in " + (System.currentTimeMillis() - start) + "ms");
        } else {
            Log.e(TAG, "User isn't synced at onBoarding");
        }

        return success;
    }

    @Override
    public void notifyObservers(boolean success) {
        //TODO: implement me
    }
}
