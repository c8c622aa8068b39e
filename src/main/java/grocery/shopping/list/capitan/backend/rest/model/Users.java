/*
 * Synchronous Retrofit endpoints for user onboarding and login. Each call blocks the calling
 * thread and returns the server's wrapped response body, holding a Setup or an access token with
 * its user.
 */
package grocery.shopping.list.capitan.backend.rest.model;

import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.rest.entity.Login;
import grocery.shopping.list.capitan.backend.rest.response.entity.AccessTokenUser;
import grocery.shopping.list.capitan.backend.rest.response.entity.Response;
import grocery.shopping.list.capitan.backend.rest.response.entity.Setup;

import retrofit.http.Body;
import retrofit.http.POST;

public interface Users {
    @POST("/setup")
    public Response<Setup> onBoarding(@Body User body);

    @POST("/users/login")
    public Response<AccessTokenUser> login(@Body Login body);
}
