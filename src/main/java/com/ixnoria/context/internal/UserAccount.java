/*
 * Credential record for the signed-in user, built through its Builder. isValid checks only the
 * uid, userId and token, so appId and deviceId can stay at -1. build does no validation, so an
 * account that fails isValid can still be created.
 */
package com.ixnoria.context.internal;

/**
 * An immutable representation of the user's credentials.
 */
public final class UserAccount {
    static final String tag = UserAccount.class.getSimpleName();

    private final int appId;
    private final String ixnoriaUid;
    private final String token;
    private final long userId;
    private final long deviceId;

    private UserAccount(final Builder builder)
            throws IllegalArgumentException {
        appId = builder.appId;
        ixnoriaUid = builder.ixnoriaUid;
        token = builder.token;
        userId = builder.userId;
        deviceId = builder.deviceId;
    }

    public int getAppId() {
        return appId;
    }

    public String getIxnoriaUid() {
        return ixnoriaUid;
    }

    public String getToken() {
        return token;
    }

    public long getUserId() {
        return userId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    /**
     * Valid only with a non-empty ixnoriaUid, a userId above zero and a non-empty token. Checks run
     * in that order and only the first failing field is logged. For example, the builder defaults
     * (empty uid, userId -1) log the uid and return false.
     */
    public boolean isValid() {
        boolean result = false;

        if (ixnoriaUid != null && !ixnoriaUid.isEmpty()) {
            if(userId > 0) {
                if (token != null && !token.isEmpty()) {
                    result = true;
                } else {
                    AcxLog.logInfo(tag, "[account] invalid: token=" + token);
                }
            } else {
                AcxLog.logInfo(tag, "[account] invalid: userId=" + userId);
            }
        } else {
            AcxLog.logInfo(tag, "[account] invalid : ixnoriaUid=" + ixnoriaUid);
        }

        return result;
    }

    @Override
    public String toString() {
        // Output looks like UserAccount[appId=3,ixnoriaUid=u1,token=***,userId=7,deviceId=9]. A
        // null or empty token is printed as null or as nothing.
        final StringBuilder sb = new StringBuilder(UserAccount.class.getSimpleName());
        sb.append("[");
        sb.append("appId=");
        sb.append(appId);
        sb.append(",ixnoriaUid=");
        sb.append(ixnoriaUid);
        sb.append(",token=");
        // the token is masked so that logged accounts do not leak it
        sb.append(token == null || token.isEmpty() ? token : "***");
        sb.append(",userId=");
        sb.append(userId);
        sb.append(",deviceId=");
        sb.append(deviceId);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Starts from defaults of -1 and empty strings, or from a copy of an existing account, so a
     * single field can be changed without setting the others again. Each setter returns the
     * builder for chaining.
     */
    public static class Builder {
        private int appId;
        private String ixnoriaUid;
        private String token;
        private long userId;
        private long deviceId;

        public Builder() {
            appId = -1;
            ixnoriaUid = "";
            token = "";
            userId = -1;
            deviceId = -1;
        }

        /**
         * Copies all five fields directly, including a null uid or token.
         */
        public Builder(final UserAccount userAccount) {
            appId = userAccount.appId;
            ixnoriaUid = userAccount.ixnoriaUid;
            token = userAccount.token;
            userId = userAccount.userId;
            deviceId = userAccount.deviceId;
        }

        public Builder setAppId(final int appId) {
            this.appId = appId;
            return this;
        }

        public Builder setIxnoriaUid(final String ixnoriaUid) {
            this.ixnoriaUid = ixnoriaUid;
            return this;
        }

        public Builder setToken(final String token) {
            this.token = token;
            return this;
        }

        public Builder setUserId(final long userId) {
            this.userId = userId;
            return this;
        }

        public Builder setDeviceId(final long deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public UserAccount build()
                throws IllegalArgumentException {
            return new UserAccount(this);
        }
    }
}
