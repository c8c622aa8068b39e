/*
 * Immutable error value built through its nested Builder: the builder fixes the type at
 * construction and optionally sets a message, and build() copies both into the error.
 */
package com.ixnoria.context.api.model;

/**
 * An error handed to {@code AcxServerCallback.onError}: its type and a message.
 */
public final class AcxError {

    public enum AcxErrorType {
        HTTP_EXCEPTION, JSON_EXCEPTION, ENCRYPTION_EXCEPTION, UNKNOWN
    }

    private final AcxErrorType type;
    private final String message;

    private AcxError(Builder builder) {
        this.type = builder.type;
        this.message = builder.message;
    }

    public AcxErrorType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AcxError[type=" + type + ",message=" + message + "]";
    }

    public static final class Builder {
        private final AcxErrorType type;
        /**
         * Defaults to the empty string, so getMessage() returns "" rather than null when message()
         * is never called; an explicit message(null) still stores null.
         */
        private String message = "";

        public Builder(AcxErrorType type) {
            this.type = type;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public AcxError build() {
            return new AcxError(this);
        }
    }
}
