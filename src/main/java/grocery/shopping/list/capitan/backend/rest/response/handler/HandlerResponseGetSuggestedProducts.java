/*
 * Applies the suggested-products reply by calling updateWeight on every returned default product
 * inside one transaction, then reports to a shared static observable. It returns true whenever no
 * exception escapes. An exception from updateWeight propagates to the caller after the transaction
 * ends without being marked successful.
 */
package grocery.shopping.list.capitan.backend.rest.response.handler;

import android.content.Context;

import com.activeandroid.ActiveAndroid;

import grocery.shopping.list.capitan.backend.database.model.ProductDefault;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;
import grocery.shopping.list.capitan.backend.rest.response.handler.observable.HandlerObservable;

import java.util.List;

public class HandlerResponseGetSuggestedProducts extends HandlerResponse<List<ProductDefault>> {
    public static HandlerObservable observable = new HandlerObservable();

    @Override
    public boolean handle(Context context, Response<List<ProductDefault>> response) {
        // The transaction is only opened and closed when the caller is not already inside one;
        // otherwise the updates join the caller's transaction.
        boolean inTransaction = ActiveAndroid.inTransaction();
        try {
            if (!inTransaction) {
                ActiveAndroid.beginTransaction();
            }

            // An empty result list commits a transaction with no changes.
            for (ProductDefault productDefault : response.result) {
                productDefault.updateWeight();
            }

            if (!inTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }

        } finally {
            if (!inTransaction) {
                // Ending without setTransactionSuccessful rolls back any weight updates already
                // made in this call.
                ActiveAndroid.endTransaction();
            }
        }

        return true;
    }

    @Override
    public void notifyObservers(boolean success) {
        observable.notifyObservers(success);
    }
}
