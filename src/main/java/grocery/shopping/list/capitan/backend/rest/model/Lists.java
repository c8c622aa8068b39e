/*
 * Retrofit endpoints for shopping lists. getAll is asynchronous through its Callback, while update
 * and add return their result directly and so block the calling thread.
 */
package grocery.shopping.list.capitan.backend.rest.model;

import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public interface Lists {

    @GET("/lists")
    public void getAll(Callback<Response<List<grocery.shopping.list.capitan.backend.database.model.List>>> callback);

    /**
     * listId fills the {list} path segment, and the body is the list to save.
     */
    @POST("/lists/{list}/")
    public Response<Object> update(@Path("list") String listId, @Body grocery.shopping.list.capitan.backend.database.model.List body);

    @POST("/lists/{list}/product")
    public Response<Object> add(@Path("list") String listId, @Body Product body);
}
