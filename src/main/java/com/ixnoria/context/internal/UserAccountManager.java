/*
 * Holds the signed-in user account for the process, loaded from and written to the default
 * SharedPreferences of the Context given to initialize. initialize must run before getInstance,
 * which otherwise throws IllegalStateException. retrieveAccount rebuilds the account at
 * construction and after signOut. The user UID is stored encrypted with PassphraseCipher, and an
 * older form under alt_uid is decrypted with PasswordCipher and migrated when possible. A random
 * temporary device id is also kept in the same preferences until cleared.
 */
package com.ixnoria.context.internal;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.UUID;

public class UserAccountManager {
	 private static UserAccountManager instance = null;
	 static final String TAG = UserAccountManager.class.getSimpleName();
	 
	 private final Context context;
	 private final SharedPreferences prefs;
	 private UserAccount account; 
	 
	 /**
	  * A second call keeps the first instance and its Context, only logging a warning.
	  */
	 public static void initialize(Context context) {
		 if (instance == null) {
			 instance = new UserAccountManager(context);
		 } else {
			 AcxLog.logWithThread(TAG, "[warning] already initialized.");
		 }
	 }
	 
	 public static UserAccountManager getInstance() {
		 if (instance == null) { // throw an exception
			throw new IllegalStateException("The manager is not initialized.");
		 }
		 return instance;
	 }
	 
	/**
	 * Creates a new instance for the specific Android context.
	 *
	 * @param context the Android context for the new instance, cannot be
	 * <code>null</code>.
	 */
	 private UserAccountManager(Context context) {
	    Preconditions.assertNotNull(context, "context");
	    this.context = context;
	    this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    // The account is loaded once here; later changes go through signIn, signOut and
	    // updateDeviceId, which update both this field and the preferences.
	    this.account = retrieveAccount(this.context); 
	    AcxLog.logWithThread(TAG, "[account] initialize : " + account.toString());
	 }
	    
	/**
	 * Sign in a new user account.
	 *
	 * @param userAccount a possibly invalid user account, can not be
	 * <code>null</code>.
	 * @throws IllegalStateException    if already signed in.
	 * @throws IllegalArgumentException if the given user account is invalid.
	 */
	 public void signIn(final UserAccount userAccount) throws IllegalStateException, IllegalArgumentException {
		Preconditions.checkNotNull(userAccount, "userAccount");
	    if (isSignedIn()) {
	        throw new IllegalStateException("Signed in already.");
	    }
	    // Preferences are written before the field changes, so a failure while saving leaves the
	    // previous account in memory.
	    saveAccount(context, userAccount);
	    account = userAccount;
	    AcxLog.logWithThread(TAG, "[account] signIn: " + account.toString());
	 }
	 
	 /**
	  * Sign out the user.
	  *
	  * @throws IllegalStateException if not signed in yet.
	  */
	 public void signOut() {
        if (!isSignedIn()) {
            throw new IllegalStateException("Not signed in.");
        }
        deleteAccount(context);
        // The account is reloaded from whatever keys remain after deletion instead of being set to
        // a fixed empty value.
        account = retrieveAccount(context);
        AcxLog.logWithThread(TAG, "[account] signOut: " + account.toString());
	 }
	 
	 /**
	  * Gets the user account.
	  *
	  * @return the user account.
	  */
	 public UserAccount getAccount() {
		 return this.account;
	 }
	 
	 /**
	  * Checks if user signed in previously.
	  *
	  * @return <code>true</code> if signed in, <code>false</code> otherwise.
	  */
	 public boolean isSignedIn() {
		 // Validity is decided by UserAccount.isValid; signIn and signOut use it as their guard.
		 return this.account.isValid();
	 }
	    
	 private PasswordCipher createEncrypter() {
		PasswordCipher encrypter = null;
		// Without READ_PHONE_STATE, or if PasswordCipher creation throws, this returns null and
		// the old alt_uid cannot be read.
		if (Preconditions.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			 AcxLog.logInfo(TAG, "[account] construct: permission granted ");
			 try {
				 encrypter = PasswordCipher.getInstance(context);
			 } catch (Exception e) {
				 AcxLog.logError(TAG, "[account] [ERROR] encrypter failed." + e.toString());
			 }
		} else {
			AcxLog.logInfo(TAG, "[account] permission not granted, encrypter=null");
		}
		return encrypter;
	 }
	    
	    /**
	     * Prefers to use this function to persist the user accounts.
	     *
	     * @param context     the Android context, cannot be <code>null</code>.
	     * @param userAccount the user account to be saved.
	     */
	 private void saveAccount(Context context, UserAccount userAccount) {
		 Preconditions.assertNotNull(context, "context");
		 Preconditions.assertNotNull(userAccount, "userAccount");
		 AcxLog.logInfo(TAG,"[account] saveUserAccount: " + userAccount.toString());

		 // Only the UID is encrypted; the token is stored as given.
		 String encryptedIxnoriaUid = PassphraseCipher.getInstance().encryptString(userAccount.getIxnoriaUid());

		 // commit writes synchronously, so the values are stored before signIn updates the
		 // in-memory account.
		 prefs.edit()
		     .putInt("app_id", userAccount.getAppId())
		     .putString("new_en_auid", encryptedIxnoriaUid)
		     .putString("token", userAccount.getToken())
		     .putLong("userid", userAccount.getUserId())
		     .putLong("deviceId", userAccount.getDeviceId())            
		     .putLong("last_login_time", System.currentTimeMillis())           
		     .commit();
    }	
	    
	 private void migrateEncryptedUid(Context context, String ixnoriaUid) {
		AcxLog.logInfo(TAG,"[account] migrateEncryptedIxnoriaUid" );
		String encryptedIxnoriaUid =  PassphraseCipher.getInstance().encryptString(ixnoriaUid);

		 prefs.edit()
		     .putString("new_en_auid", encryptedIxnoriaUid)
		     .commit();

		 // clean old stuffs
		 if (prefs.contains("alt_uid")) {
			 prefs.edit()
			      .remove("alt_uid")
			      .commit();
		 }
	 }
	    
	 public void updateDeviceId(Context context, long deviceId) {
		 Preconditions.assertNotNull(context, "context");
		 prefs.edit()
		     .putLong("deviceId", deviceId)
		     .commit();
		 // The account is rebuilt from the current one with the new device id, so memory matches
		 // the stored value.
		 account = new UserAccount.Builder(account).setDeviceId(deviceId).build();
	 }
	    
	    // retrieves the account object
	 private UserAccount retrieveAccount(Context context) {
		 Preconditions.assertNotNull(context, "context");
		 String ixnoriaUid = null;
		 // Missing values fall back to -1 for the ids and null for the token.
		 int appId = prefs.getInt("app_id", -1);

		    // try to look for new encrypted UID, iff failed, try to decrypted old encryptedUID
		 String encryptedUid = prefs.getString("alt_uid", null);
		 String newEncryptedUid = prefs.getString("new_en_auid", null);
		 String token = prefs.getString("token", null);
		 long userId = prefs.getLong("userid", -1);

		 StringBuilder sb = new StringBuilder();
		 sb.append(" appId=").append(appId);
		 sb.append(" encryptedUID=").append(encryptedUid);
		 sb.append(" newEncryptedUid=").append(newEncryptedUid);
		 // the token itself is not written to the log
		 sb.append(" token=").append(token == null ? null : "<hidden>");
		 sb.append(" userId=").append(userId);

		 long deviceId = prefs.getLong("deviceId", -1);
		 sb.append(" deviceId=").append(deviceId);
		 AcxLog.logWithThread(TAG, String.format("[account] retrive: %s", sb.toString()));

		 // The newer encrypted form is tried first; only when it is absent or decrypts to null is
		 // the older form used.
		 if (newEncryptedUid != null) {
			 AcxLog.logInfo(TAG, "[account] retrieveAccount: has new encrypted UID.");
			 ixnoriaUid = PassphraseCipher.getInstance().decryptString(newEncryptedUid);
		 } else {
			 AcxLog.logInfo(TAG,"[account] retrieveAccount: doesn't have new encrypted UID.");
		 }

		 if (ixnoriaUid == null) {
			 PasswordCipher encrypter = createEncrypter();
			 if (encryptedUid != null && encrypter != null) {
				 AcxLog.logError(TAG, "[account] retrieveAccount: try old encryptedUid=" + encryptedUid);
				 ixnoriaUid = encrypter.decrypt(encryptedUid);
				 // A successful legacy decrypt is rewritten in the newer form, so later loads find
				 // new_en_auid.
				 migrateEncryptedUid(context, ixnoriaUid);
			 } else {
				 AcxLog.logInfo(TAG, "[account] retrieveAccount: failed to get ixnoriaUID from old encryptedUid: " 
				  + encryptedUid + ", encrypter: " + encrypter);
			 }
		 }

		 // With no usable UID the account is still built, with an empty UID.
		 if (ixnoriaUid == null) ixnoriaUid = "";
		 return new UserAccount.Builder()
		     .setAppId(appId)
		     .setIxnoriaUid(ixnoriaUid)
		     .setToken(token)
		     .setUserId(userId)
		     .setDeviceId(deviceId)
		     .build();
	 }
	    
	 private void deleteAccount(Context context) {
		 Preconditions.assertNotNull(context, "context");
		 AcxLog.logInfo(TAG,"[account] deleteUserAccount.");
		 // Only the keys listed here are removed; new_en_auid and temp_device_id stay in
		 // preferences.
		 prefs.edit()
		     .remove("app_id")
		     .remove("alt_uid")
		     .remove("token")
		     .remove("userid")
			 .remove("deviceId")            
		     .remove("last_login_time")           
		     .commit();
	 }    
	 
	 public String getTempDeviceId() {
		 // The first call generates and stores a random UUID; later calls return the stored one
		 // until clearTempDeviceId removes it.
		 String tempDeviceId = prefs.getString("temp_device_id", null);
		 if (tempDeviceId == null) {
			 tempDeviceId = generateTempDeviceId();
			 saveTempDeviceId(tempDeviceId);
		 }
		 return tempDeviceId;
	 }
	 
	 public void clearTempDeviceId() {
		 prefs.edit().remove("temp_device_id").commit();
	 }
	    
	 private String generateTempDeviceId() {
		 return UUID.randomUUID().toString();
	 }
	    
	 private void saveTempDeviceId(String tempDeviceId) {
		 prefs.edit().putString("temp_device_id", tempDeviceId).commit();
	 }
}
