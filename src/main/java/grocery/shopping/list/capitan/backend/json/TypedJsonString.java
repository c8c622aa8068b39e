package grocery.shopping.list.capitan.backend.json;

import retrofit.mime.TypedString;

/**
 * A request body that is already JSON text, sent as it is with the JSON content type.
 */
public class TypedJsonString extends TypedString {

    public TypedJsonString(String json) {
        super(json);
    }

    @Override
    public String mimeType() {
        // Only the content type differs from TypedString; the text is sent unchanged.
        return "application/json; charset=UTF-8";
    }
}
