/*
 * Process-wide holder of access tokens keyed by user id, plus the current user. `authorize`
 * switches the current user and records that user's token. The REST interceptor reads this state
 * to decide whether to send a token.
 */
package grocery.shopping.list.capitan.backend.rest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Session {

    private static volatile Session instance;

    private volatile String currentUserId;

    /**
     * Wrapped in a synchronized map so concurrent token reads and writes from request threads do
     * not corrupt the map.
     */
    private  final Map<String, String> accessTokens = Collections.synchronizedMap(new HashMap<String, String>());

    public static Session getInstance() {
        if (instance == null)
            instance = new Session();

        return instance;
    }

    private Session() {}

    public boolean isUserLoggedIn(){
        // A user authorised with a null token counts as logged out.
        return currentUserId != null && accessTokens.get(currentUserId) != null;
    }

    public void authorize(String userId, String accessToken){
        accessTokens.put(userId, accessToken);
        currentUserId = userId;
    }

    public String getAccessToken(String userId){
        return accessTokens.get(userId);
    }

    public String getAccessToken(){
        return getAccessToken(currentUserId);
    }
}
