/*
 * Retrofit endpoints for contacts. Both calls are asynchronous and deliver their results to the
 * given Callback instead of returning them.
 */
package grocery.shopping.list.capitan.backend.rest.model;

import grocery.shopping.list.capitan.backend.database.model.Contact;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface Contacts {

    /**
     * Retrofit omits query parameters passed as null, so page, keyword and perPage are each
     * optional.
     */
    @GET("/contacts")
    public void getContacts(
            @Query("page") Integer page,
            @Query("keyword") String keyword,
            @Query("perPage") Integer perPage,
            Callback<Response<List<Contact>>> callback
    );

    @POST("/contacts/book")
    public void send(
            @Body List<Contact> body,
            Callback<Response> callback
    );
}
