/*
 * Builds AcxError values of type JSON_EXCEPTION for response-parsing failures, either from a
 * caller's message or from a message naming the missing key.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.model.AcxError;

public class ErrorFactory {

    public static AcxError createJsonError(String errorMessage) {
        return new AcxError.Builder(AcxError.AcxErrorType.JSON_EXCEPTION).message(errorMessage).build();
    }

    public static AcxError createMissingKeyError(String key) {
        final String errorFormat = "Response body is missing %s.";
        // For a key of "id" the message is "Response body is missing id."
        String errorMessage = String.format(errorFormat, key);
        return new AcxError.Builder(AcxError.AcxErrorType.JSON_EXCEPTION).message(errorMessage).build();
    }
}
