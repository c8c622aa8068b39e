/*
 * Handles a Facebook login reply by merging the returned token and user into local data through
 * UserMerger. On success it saves events asking for groups and populated lists to be fetched. The
 * outcome goes to a static observable shared by all instances.
 */
package grocery.shopping.list.capitan.backend.rest.response.handler;

import android.content.Context;

import grocery.shopping.list.capitan.backend.UserMerger;
import grocery.shopping.list.capitan.backend.database.event.builder.GetEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.rest.response.entity.AccessTokenUser;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;
import grocery.shopping.list.capitan.backend.rest.response.handler.observable.HandlerObservable;

public class HandlerResponseFacebookLogin extends HandlerResponse<AccessTokenUser> {
    public static HandlerObservable observable = new HandlerObservable();

    @Override
    public boolean handle(Context context, Response<AccessTokenUser> response) throws InterruptedException {
        UserMerger userMerger = new UserMerger(
                context,
                response.result.accesstoken,
                response.result.user
        );

        boolean success = userMerger.isMergeSuccess();

        if (success) {
            // update groups and lists
            new GetEventBuilder(Event.Action.get_groups).build().save();
            new GetEventBuilder(Event.Action.get_lists_populated).build().save();
        }

        // The returned flag is the merge result alone; saving the events does not change it.
        return success;
    }

    @Override
    public void notifyObservers(boolean success) {
        observable.notifyObservers(success);
    }
}
