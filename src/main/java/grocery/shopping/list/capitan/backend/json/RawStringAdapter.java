package grocery.shopping.list.capitan.backend.json;

import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Strings that hold JSON text are written as that JSON, and any JSON value is read back as its
 * text.
 */
public class RawStringAdapter extends TypeAdapter<String> {

    @Override
    public void write(JsonWriter out, String value) throws IOException {
        // The text is written unescaped, so it must already be valid JSON.
        out.jsonValue(value);
    }

    @Override
    public String read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.STRING) {
            // A JSON string comes back as its content, without quotes.
            return in.nextString();
        }
        JsonElement element = Streams.parse(in);
        // Other values are written back compactly, e.g. { "a" : 1 } becomes {"a":1}; JSON null
        // gives null.
        return element.isJsonNull() ? null : element.toString();
    }
}
