/*
 * Holds the access token and the user that a login response carries in its result.
 */
package grocery.shopping.list.capitan.backend.rest.response.entity;

import com.google.gson.annotations.Expose;

import grocery.shopping.list.capitan.backend.database.model.User;

public class AccessTokenUser {
    @Expose
    public String   accesstoken;
    @Expose
    public User     user;
}
