/*
 * Shared, reusable Gson instances: one serialises only `@Expose` fields, one serialises all
 * fields, and one adds a custom String adapter to `@Expose` filtering. The private constructor
 * blocks instantiation.
 */
package grocery.shopping.list.capitan.backend.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonTemplate {

    public static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    public static final Gson gsonSimple = new GsonBuilder().create();
    public static final Gson gsonRawString =
            new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(String.class, new RawStringAdapter())
                    .create();


    private GsonTemplate(){}
}
