/*
 * Handles one response header; returning false marks the header set as failed.
 */
package grocery.shopping.list.capitan.backend.rest.header.handler;

import android.content.Context;

import retrofit.client.Header;

public interface IHeaderHandler {
    public boolean handle(Header header, Context context);
}
