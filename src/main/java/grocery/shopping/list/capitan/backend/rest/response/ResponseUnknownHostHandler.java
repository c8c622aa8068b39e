/*
 * Response handler that skips data dispatch by always reporting handled, yet never lets processing
 * continue, because canContinue always returns false.
 */
package grocery.shopping.list.capitan.backend.rest.response;

import android.content.Context;

import grocery.shopping.list.capitan.backend.database.model.Event;

import retrofit.client.Response;

public class ResponseUnknownHostHandler extends ResponseHandler {


    public ResponseUnknownHostHandler(Context context, Response retrofitResponse, grocery.shopping.list.capitan.backend.rest.response.entity.Response response, Event event) {
        // The explicit default state has no effect because handle is overridden.
        super(context, retrofitResponse, response, event, true);
    }

    @Override
    protected boolean handle(Context context) {
        return true;
    }

    @Override
    public boolean canContinue() {
        return false;
    }
}
