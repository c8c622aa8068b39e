/*
 * Drains an input stream fully into memory and decodes all of it as UTF-8 text.
 */
package grocery.shopping.list.capitan.backend.rest.converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a response body as text.
 */
public class StringConverter {

    private StringConverter() {
    }

    public static String fromStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1; the stream is left open for the caller to close.
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
