/*
 * Handles the contact-creation reply by reporting success whenever the server flag is not an
 * error. It forwards that outcome to a shared observable.
 */
package grocery.shopping.list.capitan.backend.rest.response.handler;

import android.content.Context;

import grocery.shopping.list.capitan.backend.rest.response.entity.Response;
import grocery.shopping.list.capitan.backend.rest.response.handler.observable.HandlerObservable;

public class HandlerResponseContactsCreate extends HandlerResponse<Object> {
    /**
     * Static, so every instance notifies the same observers.
     */
    public static HandlerObservable observable = new HandlerObservable();

    @Override
    public boolean handle(Context context, Response response) throws InterruptedException {
        return !response.isError();
    }

    @Override
    public void notifyObservers(boolean success) {
        observable.notifyObservers(success);
    }
}
