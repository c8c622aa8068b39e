/*
 * Custom Retrofit request annotation for an HTTP DELETE that carries a request body, which the
 * built-in DELETE does not allow.
 */
package grocery.shopping.list.capitan.backend.rest.annitation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import retrofit.http.RestMethod;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@RestMethod(value = "DELETE", hasBody = true)
public @interface DELETE_BODY {
    String value();
}
