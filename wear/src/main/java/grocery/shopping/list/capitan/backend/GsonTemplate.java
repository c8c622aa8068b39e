/*
 * Holds two shared Gson instances: one that reads and writes only fields marked with Expose, and
 * one with default settings.
 */
package grocery.shopping.list.capitan.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonTemplate {
    public static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    public static final Gson gsonSimple = new GsonBuilder().create();

    private GsonTemplate() {
    }
}
