/*
 * Handles the groups reply by merging the server's groups into the locally stored ones with
 * GroupsMerger. On failure it keeps the merger's exception. It reports the result to a shared
 * static observable.
 */
package grocery.shopping.list.capitan.backend.rest.response.handler;

import android.content.Context;

import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;
import grocery.shopping.list.capitan.backend.rest.response.handler.observable.HandlerObservable;
import grocery.shopping.list.capitan.backend.rest.response.merge.GroupsMerger;

import java.util.List;

public class HandlerResponseGetGroups extends HandlerResponse<List<UserGroup>> {
    public static HandlerObservable observable = new HandlerObservable();

    @Override
    public boolean handle(Context context, Response<List<UserGroup>> response) {
        // Stored groups are loaded fresh for each reply, so the merge compares against the current
        // database state.
        List<UserGroup> oldGroups = UserGroup.loadAll();
        List<UserGroup> newGroups = response.result;

        GroupsMerger merger = new GroupsMerger(
                oldGroups,
                newGroups
        );

        boolean success = merger.merge();

        if (!success) {
            // The merger's exception is copied here, so callers read it from this handler's
            // getException.
            setException(merger.getException());
        }

        return success;
    }

    @Override
    public void notifyObservers(boolean success) {
        observable.notifyObservers(success);
    }
}
