/*
 * Creates, signs in and signs out users against the server, returning a UserSession for the first
 * two. Creating a user and signing in are authenticated by a signature, not a token. A timestamp
 * salt and a SHA-1 hex digest of the app id, API key and salt are sent in the body along with a
 * device snapshot. Signing out uses the session token in an Authorization header. Each call builds
 * its body first and reports any local failure through the callback, returning before a request is
 * made. Each device snapshot is tagged with the lifecycle step that produced it.
 */
package com.ixnoria.context.internal;

import android.content.Context;

import com.ixnoria.context.api.AcxServiceManager.AcxServerCallback;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxError.AcxErrorType;
import com.ixnoria.context.internal.RestApiClient.RestCallback;
import com.ixnoria.context.internal.DeviceSync.DeviceLifecycle;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSessionApi {
    static final String TAG = UserSessionApi.class.getSimpleName();

    /**
     * Create a new user
     *
     * @param context App context
     * @param appId   The app id
     * @param apiKey  The API key
     * @param callback  Callback for result
     * @throws IllegalArgumentException with the invalid param
     */
    public static void createUser(final Context context,
        final int appId,
        final String apiKey,
        final AcxServerCallback<UserSession> callback) throws IllegalArgumentException {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkPositive(appId, "appId");
        Preconditions.checkNotNull(apiKey, "apiKey");
        Preconditions.checkNotNull(callback, "callback");

        FileLogger.logFormatted(TAG, "[restapi] createUser: appId=%d", appId);

        // For example, appId 9 gives "/apps/9/users/".
        final String path = String.format(Locale.US, "/apps/%d/users/", appId);
        JSONObject body = new JSONObject();
        try {
            // The API key itself never goes into the body; only the salt and the digest built from
            // it do.
            String salt = generateSalt();
            String sig = generateSignature(appId, apiKey, salt);
            // The device snapshot is marked CREATE_USER so the lifecycle step is recorded with it.
            DeviceInfo device = createDevice(context, DeviceLifecycle.CREATE_USER);
            FileLogger.logInfo(TAG, "[restapi] createUser: device=" + device.toJson().toString());

            body.put("salt", salt);
            body.put("sig", sig);
            body.put("device", device.toJson());

        } catch (JSONException e) {
            AcxError error = new AcxError.Builder(AcxErrorType.JSON_EXCEPTION).message(e
                    .getMessage()).build();
            callback.onError(error);
            return;
        } catch (NoSuchAlgorithmException e) {
            AcxError error = new AcxError.Builder(AcxErrorType.ENCRYPTION_EXCEPTION).message(e
                    .getMessage()).build();
            callback.onError(error);
            return;
        } catch (UnsupportedEncodingException e) {
            AcxError error = new AcxError.Builder(AcxErrorType.ENCRYPTION_EXCEPTION).message(e
                    .getMessage()).build();
            callback.onError(error);
            return;
        }

        RestCallback httpCallback = new RestCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    // getJSONObject throws when "user" is missing, so a missing key surfaces as
                    // JSON_EXCEPTION here rather than as the missing-key error used by other
                    // endpoints.
                    UserSession user = UserSession.fromJson(jsonResponse.getJSONObject("user"));
                    FileLogger.logInfo(TAG, "[restapi] createUser onSuccess: user=" + user.toString());
                    callback.onSuccess(user);
                } catch (JSONException e) {
                    AcxError error = new AcxError.Builder(AcxErrorType.JSON_EXCEPTION).
                        message(e.getMessage()).build();
                    FileLogger.logInfo(TAG, "[restapi] createUser onError: json=" + error.getMessage());
                    callback.onError(error);
                }
            }

            @Override
            public void onError(AcxError error) {
                FileLogger.logInfo(TAG, "[restapi] createUser onError: " + error.getMessage());
                callback.onError(error);
            }
        };
        // No header map is passed, since this request is authenticated only by the salt and
        // signature in the body.
        RestApiClient.postWithHeaders(path, null, null, body, httpCallback);
    }

    /**
     * The salt is the current time in milliseconds as a decimal string, so two calls in the same
     * millisecond get the same salt.
     */
    private static String generateSalt() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Feeds the decimal app id, then the API key, then the salt into one SHA-1 digest, so changing
     * their order changes the signature. The 20-byte digest becomes a 40-character hex string.
     */
    private static String generateSignature(int appId, String apiKey, String salt)
        throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String appIdString = String.valueOf(appId);
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(appIdString.getBytes(), 0, appIdString.length());
        md.update(apiKey.getBytes(), 0, apiKey.length());
        md.update(salt.getBytes(), 0, salt.length());
        byte[] sha1hash = md.digest();

        return toHex(sha1hash);
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. For byte 0xA7, which is -89
     * as a signed byte, the value widens to 0xFFFFFFA7. Shifting right by 4 and masking with 0x0F
     * keeps only 0xA, written as 'a'. The low nibble 0x7 is written as '7', giving "a7". The mask
     * is needed to drop the sign-extended bits.
     */
    private static String toHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // High nibble first, then low nibble
            int halfbyte = (data[i] >>> 4) & 0x0F;
            // The loop body runs twice per byte: first with two_halfs at 0 for the high nibble,
            // then at 1 for the low nibble.
            int two_halfs = 0;
            do {
                if (halfbyte >= 0 && halfbyte <= 9)
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                // This prepares the low nibble for the second pass. After that pass it is
                // recomputed but not used.
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    private static DeviceInfo createDevice(Context context,
                                           DeviceLifecycle lifeCycle) {
        return DeviceInfo.create(context, lifeCycle);
    }

    /**
     * Sign in an existing user.
     *
     * @param context   The App context
     * @param appId     A valid app id
     * @param apiKey    A valid app api key
     * @param ixnoriaUid A valid user id
     * @param callback  Callback for result
     * @throws IllegalArgumentException
     */
    public static void signIn(final Context context, final int appId,
        final String apiKey, final String ixnoriaUid,
        final AcxServerCallback<UserSession> callback) throws IllegalArgumentException {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkPositive(appId, "appId");
        Preconditions.checkNotNull(apiKey, "apiKey");
        Preconditions.checkNotNull(ixnoriaUid, "ixnoriaUid");
        Preconditions.checkNotNull(callback, "callback");

        FileLogger.logFormatted(TAG, "[restapi] signIn: appId=%d ixnoriaUid=%s", appId,
                ixnoriaUid);

        // For example, appId 9 gives "/apps/9/sign-in/".
        final String path = String.format(Locale.US, "/apps/%d/sign-in/", appId);
        JSONObject body = new JSONObject();
        try {
            String salt = generateSalt();
            String sig = generateSignature(appId, apiKey, salt);
            DeviceInfo device = createDevice(context, DeviceLifecycle.SIGN_IN);
            FileLogger.logWithThread(TAG, "[signIn] device=" + device.toJson().toString());

            // Sign-in sends the same salt, signature and device fields as createUser, plus the
            // user id being signed in.
            body.put("ixnoria_uid", ixnoriaUid);
            body.put("salt", salt);
            body.put("sig", sig);
            body.put("device", device.toJson());


        } catch (JSONException e) {
            AcxError error = new AcxError.Builder(AcxErrorType.JSON_EXCEPTION).message(e
                    .getMessage()).build();
            callback.onError(error);
            return;
        } catch (NoSuchAlgorithmException e) {
            AcxError error = new AcxError.Builder(AcxErrorType.ENCRYPTION_EXCEPTION).message(e
                    .getMessage()).build();
            callback.onError(error);
            return;
        } catch (UnsupportedEncodingException e) {
            AcxError error = new AcxError.Builder(AcxErrorType.ENCRYPTION_EXCEPTION).message(e
                    .getMessage()).build();
            callback.onError(error);
            return;
        }

        RestCallback httpCallback = new RestCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    // A missing "user" object is reported as JSON_EXCEPTION, the same as in
                    // createUser.
                    UserSession user = UserSession.fromJson(jsonResponse.getJSONObject("user"));
                    FileLogger.logInfo(TAG, "[restapi] signIn onSuccess: user=" + user.toString());
                    callback.onSuccess(user);
                } catch (JSONException e) {
                    AcxError error = new AcxError.Builder(AcxErrorType.JSON_EXCEPTION).
                        message(e.getMessage()).build();
                    FileLogger.logInfo(TAG, "[restapi] signIn onError: json=" + error.getMessage());
                    callback.onError(error);
                }
            }

            @Override
            public void onError(AcxError error) {
                FileLogger.logInfo(TAG, "[restapi] signIn onError: " + error.getMessage());
                callback.onError(error);
            }
        };
        RestApiClient.postWithHeaders(path, null, null, body, httpCallback);
    }

    public static void signOut(final Context context, long userId,
        final String token,
        final AcxServerCallback<Void> callback) {
        Preconditions.checkNotNull(context, "context");
        // The user id is checked with checkPositive here, unlike the checkNotNegative used by the
        // other user-scoped calls.
        Preconditions.checkPositive(userId, "userId");
        Preconditions.checkNotNull(token, "token");
        Preconditions.checkNotNull(callback, "callback");

        FileLogger.logFormatted(TAG, "[restapi] signOut: userId=%d", userId);

        final String path = String.format(Locale.US, "/users/%d/sign-out/", userId);
        Map<String, Object> headerParams = new HashMap<>();
        headerParams.put("Authorization", "TOKEN " + token);

        JSONObject body = new JSONObject();
        try {
            // The device snapshot is marked SIGN_OUT and is the only field in the body.
            body.put("device", createDevice(context, DeviceLifecycle.SIGN_OUT).toJson());
        } catch (JSONException e) {
            AcxError error = new AcxError.Builder(AcxErrorType.JSON_EXCEPTION).message(e
                    .getMessage()).build();
            callback.onError(error);
            return;
        }

        RestCallback httpCallback = new RestCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                FileLogger.logInfo(TAG, "[restapi] signOut onSuccess");
                // The response body is ignored; success carries null because the result type is
                // Void.
                callback.onSuccess(null);
            }

            @Override
            public void onError(AcxError error) {
                FileLogger.logInfo(TAG, "[restapi] signOut onError: " + error.getMessage());
                callback.onError(error);
            }
        };
        // Unlike createUser and signIn, this request is authenticated with the token header, not a
        // signature.
        RestApiClient.postWithHeaders(path, headerParams, null, body, httpCallback);
    }
}
