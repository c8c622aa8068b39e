/*
 * Extends the default-database payload with the user that the setup calls return.
 */
package grocery.shopping.list.capitan.backend.rest.response.entity;

import com.google.gson.annotations.Expose;

import grocery.shopping.list.capitan.backend.database.model.User;

public class Setup extends DefaultDatabase {
    @Expose
    public User user;
}
