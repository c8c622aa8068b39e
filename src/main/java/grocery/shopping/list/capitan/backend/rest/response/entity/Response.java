/*
 * Generic envelope for a server reply: an error flag, a numeric code, a message and a typed
 * result. A static table maps the known codes to string resources.
 */
package grocery.shopping.list.capitan.backend.rest.response.entity;

import android.content.Context;

import com.google.gson.annotations.Expose;

import grocery.shopping.list.capitan.R;

import java.util.HashMap;

public class Response<T> {
    protected static final HashMap<Integer, Integer> messages;

    static {
        messages = new HashMap<>();
        messages.put(101, R.string.error_101);
        messages.put(102, R.string.error_102);

        messages.put(200, R.string.error_200);
        messages.put(201, R.string.error_201);
        messages.put(204, R.string.error_204);

        messages.put(301, R.string.error_301);

        messages.put(400, R.string.error_400);
        messages.put(401, R.string.error_401);
        messages.put(403, R.string.error_403);
        messages.put(404, R.string.error_404);

        messages.put(500, R.string.error_500);
    }

    @Expose
    public Boolean  error;

    @Expose
    public Integer  code;

    @Expose
    public String   message;

    @Expose
    public T        result;

    /**
     * Only codes listed in messages resolve to text; for any other code, such as 402, the lookup
     * yields null, which cannot be unboxed into a resource id.
     */
    public String getMessage(Context context) {
        return context.getString(messages.get(code));
    }

    /**
     * A missing error flag counts as success, so a reply with no error field is not an error.
     */
    public boolean isError() {
        return (error != null && error == true);
    }
}
