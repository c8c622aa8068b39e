/*
 * Login request body pairing two API keys; both fields are final and are set once by the
 * constructor.
 */
package grocery.shopping.list.capitan.backend.rest.entity;

import com.google.gson.annotations.Expose;

public class Login {
    @Expose
    final public String originApiKey;
    @Expose
    final public String apikey;

    public Login(String originApiKey, String apikey) {
        this.originApiKey = originApiKey;
        this.apikey = apikey;
    }
}
