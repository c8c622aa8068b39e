/*
 * Asynchronous Retrofit endpoint that fetches suggested default products and delivers them through
 * the callback as a wrapped list.
 */
package grocery.shopping.list.capitan.backend.rest.model;

import grocery.shopping.list.capitan.backend.database.model.ProductDefault;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;

public interface Products {

    @GET("/users/suggested")
    public void getSuggested(
            Callback<Response<List<ProductDefault>>> callback
    );
}
