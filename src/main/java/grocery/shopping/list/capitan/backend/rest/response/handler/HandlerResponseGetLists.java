/*
 * Handles the lists reply by merging the server's lists into the stored ones through ListsMerger,
 * which also receives the current user. When the merge fails, it records the merger's exception.
 * The outcome goes to a static observable shared by every instance.
 */
package grocery.shopping.list.capitan.backend.rest.response.handler;

import android.content.Context;

import grocery.shopping.list.capitan.backend.UserInitializer;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;
import grocery.shopping.list.capitan.backend.rest.response.handler.observable.HandlerObservable;
import grocery.shopping.list.capitan.backend.rest.response.merge.ListsMerger;

import java.util.List;

/**
 * The model class named List clashes with java.util.List, so it is written with its full package
 * name throughout.
 */
public class HandlerResponseGetLists extends HandlerResponse<List<grocery.shopping.list.capitan.backend.database.model.List>> {
    public static HandlerObservable observable = new HandlerObservable();

    @Override
    public boolean handle(Context context, Response<List<grocery.shopping.list.capitan.backend.database.model.List>> response) {
        List<grocery.shopping.list.capitan.backend.database.model.List> oldLists = grocery.shopping.list.capitan.backend.database.model.List.loadAll();
        List<grocery.shopping.list.capitan.backend.database.model.List> newLists = response.result;
        // The current user is resolved from this context on each call, not cached.
        User currentUser = new UserInitializer(context).getUser();

        ListsMerger merger = new ListsMerger(
                currentUser,
                oldLists,
                newLists
        );

        boolean success = merger.merge();

        if (!success) {
            // A failed merge leaves getException holding the merger's exception for the caller.
            setException(merger.getException());
        }

        return success;
    }

    @Override
    public void notifyObservers(boolean success) {
        observable.notifyObservers(success);
    }
}
