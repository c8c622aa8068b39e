/*
 * Generic pass-through client that sends JSON to any relative endpoint with POST, GET, PUT or
 * DELETE and returns the raw HTTP response synchronously.
 */
package grocery.shopping.list.capitan.backend.rest.model;

import grocery.shopping.list.capitan.backend.json.TypedJsonString;
import grocery.shopping.list.capitan.backend.rest.annitation.DELETE_BODY;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface Logger {
    /**
     * encode = false leaves the endpoint unescaped, so a value such as "a/b" becomes a
     * multi-segment path.
     */
    @POST("/{endpoint}")
    public Response post(@Path(value = "endpoint", encode = false) String endpoint, @Body TypedJsonString data);

    @GET("/{endpoint}")
    public Response get(@Path(value = "endpoint", encode = false) String endpoint);

    @PUT("/{endpoint}")
    public Response put(@Path(value = "endpoint", encode = false) String endpoint, @Body TypedJsonString data);

    /**
     * Uses the custom annotation because the standard DELETE cannot carry a body.
     */
    @DELETE_BODY("/{endpoint}")
    public Response delete(@Path(value = "endpoint", encode = false) String endpoint, @Body TypedJsonString data);
}
