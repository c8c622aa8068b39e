/*
 * Handles a profile-update reply by comparing the returned user with the current local one. If the
 * reply has no apikey, nothing changes and it returns false. Otherwise it either saves a login
 * event for a different account or merges and saves the same user, then returns true. The outcome
 * goes to a shared static observable.
 */
package grocery.shopping.list.capitan.backend.rest.response.handler;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Strings;

import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.event.builder.LoginEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.rest.entity.Login;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;
import grocery.shopping.list.capitan.backend.rest.response.handler.observable.HandlerObservable;

public class HandlerResponseUserUpdateProfile extends HandlerResponse<User> {
    private static final String TAG = HandlerResponseUserUpdateProfile.class.getSimpleName();
    public static HandlerObservable observable = new HandlerObservable();

    @Override
    public boolean handle(Context context, Response<User> response) throws InterruptedException {
        User currentUser = new UserInitializer(context).getUser();
        User newUser = response.result;

        // Ids differ when the server answered with another account, for example local id u1 and
        // reply id u2.
        boolean isNewUser = !currentUser._id.equals(newUser._id);
        // A current user with no email, null or empty, is taken as not signed in.
        boolean isOldUserUnauthorized = Strings.emptyToNull(currentUser.email) == null;
        // Only an apikey on the returned user allows any local change; without one the method
        // returns false.
        boolean isNewUserAuthorized = Strings.emptyToNull(newUser.apikey) != null;

        Log.i(TAG, "New User: " + isNewUser + ", Old User Unauthorized: " + isOldUserUnauthorized);

        if (isNewUserAuthorized) {
            if (isNewUser) {
                // For example, an unsigned local user with apikey k1 and a returned user with k2
                // give Login(k2, k1), which passes both keys. A signed-in local user gives
                // Login(null, k2).
                if (isOldUserUnauthorized) {
                    new LoginEventBuilder(new Login(newUser.apikey, currentUser.apikey), true)
                            .setLazePriority()
                            .build()
                            .save();
                } else {
                    new LoginEventBuilder(new Login(null, newUser.apikey), true)
                            .setLazePriority()
                            .build()
                            .save();
                }
            } else {
                // Same id: the returned fields are merged into the local row and saved, and no
                // login event is created.
                currentUser.merge(newUser);
                currentUser.save();
            }

            return true;
        }

        return false;
    }

    @Override
    public void notifyObservers(boolean success) {
        observable.notifyObservers(success);
    }
}
