/*
 * Encrypts and decrypts strings through two static methods, using an AES key persisted in the
 * app's default SharedPreferences as Base64 together with its byte length. Each call goes through
 * crypt, which fetches the singleton via getInstance. On its first construction that singleton
 * loads the stored key, and resetKey derives and stores one if none is held. crypt then calls
 * transform, which applies "AES" with provider defaults plus Base64. On InvalidKeyException the
 * key is removed from memory and preferences, so the next call makes and stores a new one.
 * Failures are logged and produce null.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class PrefKeyEncrypter
{
  static final String TAG = PrefKeyEncrypter.class.getSimpleName();
  
  private static PrefKeyEncrypter instance = null;
  
  /**
   * Get an instance of the encrypter, creating it if needed, and make sure it has a key.
   */
  private static synchronized PrefKeyEncrypter getInstance(
      Context context) throws NoSuchAlgorithmException
  {
    // Only the context from the first call is kept; later calls reuse that instance.
    Preconditions.checkNotNull(context, "context");

    if (instance == null)
    {
      instance = new PrefKeyEncrypter(context);
    }
    
    // Runs on every call, so a key cleared by clearKey during an earlier transform is replaced
    // before the next one.
    instance.resetKey(); // makes sure the instance has a key, otherwise derives and 
                         // stores a new one.
    
    return instance;
  }

  
  
  // ////////////////////////////////////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////////////
  // Start of public methods.
  
  
  public static String encrypt(
      Context context, String clearData)
  {
    // Null input returns null without creating the instance or touching the key.
    if (clearData == null)
    {
      return null;
    }
    
    AcxLog.logInfo(TAG, "[rawdata,encrypter] encrypt data.");
    // Success yields Base64 of the cipher bytes, the form decrypt expects.
    String encryptedData = crypt(context, clearData, true);
    if (encryptedData != null)
    {
      AcxLog.logInfo(TAG, "[rawdata,encrypter] encrypt data, successful.");
    }
    else
    {
      AcxLog.logInfo(TAG, "[rawdata,encrypter] encrypt data, failed.");
    }
    
    return encryptedData;
  }


  public static String decrypt(
      Context context, String encryptedData)
  {
    if (encryptedData == null)
    {
      return null;
    }
    
    AcxLog.logInfo(TAG, "[rawdata,encrypter] decrypt data.");
    // Expects Base64 produced by encrypt under the currently stored key; other input gives null
    // or, for malformed Base64, an exception from transform.
    String clearData = crypt(context, encryptedData, false);
    if (clearData != null)
    {
      AcxLog.logInfo(TAG, "[rawdata,encrypter] decrypt data, successful.");
    }
    else
    {
      AcxLog.logInfo(TAG, "[rawdata,encrypter] decrypt data, failed.");
    }
    
    return clearData;
  }


  
  // ////////////////////////////////////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////////////
  // Start of instance's variables and methods.
  
  
  private final Context context;
  
  /**
   * Null until loadKey or resetKey supplies one; set back to null by clearKey.
   */
  private byte[] key;   // the key used for encryption and decryption.

  private PrefKeyEncrypter(Context context)
  {
    Preconditions.assertNotNull(context, "context");
    this.context = context;
    
    // loadKey gives null when the key is missing, undecodable, mismatched in size or not an AES
    // length.
    key = loadKey();
    if (key != null)
    {
      AcxLog.logInfo(TAG, String.format(
          "[rawdata,encrypter] constructor: loaded %d bit key", key.length * 8));
    }
    else
    {
      // No usable key was stored, e.g. on the first run.
      AcxLog.logInfo(TAG, "[rawdata,encrypter] no key retrieved.");
    }
  }

  
  /**
   * If current key is null then regenerate it.
   * @throws NoSuchAlgorithmException 
   */
  private void resetKey() throws NoSuchAlgorithmException
  {
    if (key == null)
    {
      AcxLog.logInfo(TAG, "[rawdata,encrypter] reset key.");
      // Fixed prefix plus manufacturer and model seed the key generator.
      String passKey = "YOUR_PRIVATE_ID" + Build.MANUFACTURER + Build.MODEL;
      key = deriveKey(passKey);
      // The new key overwrites any stored key, so data encrypted under an earlier key no longer
      // decrypts.
      storeKey (key);
    }
    else
    {
      AcxLog.logInfo(TAG, String.format(
          "[rawdata,encrypter] has a %d bit key, no reset.", key.length * 8));
    }
  }
  

  private byte[] deriveKey(String keyStr) throws NoSuchAlgorithmException
  {
    // Seed bytes use the platform default charset.
    byte[] keyStart = keyStr.getBytes();
    KeyGenerator kgen = KeyGenerator.getInstance("AES");
    // KeyGenerator draws the key from a SHA1PRNG instance seeded with the pass string; the result
    // is stored at once, and later runs load it from preferences instead of deriving it again.
    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
    sr.setSeed(keyStart);
    // 128 bits gives a 16-byte key, which passes loadKey's length and size checks.
    kgen.init(128, sr);
    SecretKey skey = kgen.generateKey();
    byte[] key = skey.getEncoded();
    AcxLog.logInfo(TAG, String.format("[rawdata,encrypter] generated %d bit key", key.length * 8));
    return key;
  }

  
  private void storeKey(byte[] key)
  {
    // The Base64 key and its byte length are stored as two entries, and loadKey requires the
    // decoded length to equal the stored length.
    String keyString = Base64.encodeToString(key, Base64.DEFAULT);
    int keyByteSize = key.length;
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putString("PREF_ENCRYPT_KEY", keyString).commit();
    prefs.edit().putInt("PREF_ENCRYPT_KEY_BYTE_SIZE", keyByteSize).commit();
    AcxLog.logInfo(TAG, String.format("[rawdata,encrypter] saved %d bit key",
        keyByteSize * 8));
  }
  
  /**
   * When a key becomes invalid, it should be removed.
   */
  private void clearKey()
  {
    // Removing both entries makes the next getInstance derive and store a new key.
    key = null;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().remove("PREF_ENCRYPT_KEY").commit();
    prefs.edit().remove("PREF_ENCRYPT_KEY_BYTE_SIZE").commit();
    AcxLog.logInfo(TAG, "[rawdata,encrypter] deleted the key.");
  }
  

  /**
   * @return null if there is no valid key stored.
   */
  private byte[] loadKey()
  {
    byte[] key = null;
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String keyString = prefs.getString("PREF_ENCRYPT_KEY", null);
    // A missing size reads as 0, so a key string stored without its size fails the match below and
    // is discarded.
    int keyByteSize = prefs.getInt("PREF_ENCRYPT_KEY_BYTE_SIZE", 0);
    if (keyString != null)
    {
      try
      {
        // Base64.decode throws IllegalArgumentException on malformed text; both catch paths return
        // null so a new key is made.
        key = Base64.decode(keyString, Base64.DEFAULT);
      }
      catch (IllegalArgumentException e)
      {
        AcxLog.logInfo(TAG, "[rawdata,encrypter] WARNING, failed decoding key: " + e.getMessage());
        return null;     // do not load the cipher since the code won't work.
      }
      catch (Exception e)
      {
        AcxLog.logInfo(TAG, "[rawdata,encrypter] WARNING, failed decoding key: " + e.getMessage());
        return null;     // do not load the cipher since the code won't work.
      }
      
      // Example: a 24-byte decoded key with stored size 24 is 192 bits and is kept; the same key
      // with stored size 16 is discarded.
      if (key != null && key.length==keyByteSize)
      {
        int keyBitSize = key.length * 8;
        
        // Only the three AES key lengths are accepted.
        if (keyBitSize==128 || keyBitSize==192 || keyBitSize==256)
        {
          AcxLog.logInfo(TAG, "[rawdata,encrypter] successfully retrived a key.");
        }
        else
        {
          AcxLog.logInfo(TAG, "[rawdata,encrypter] WARNING, keysize is not 128,192,256 bit.");
          AcxLog.logInfo(TAG, String.format(
              "[rawdata,encrypter] retrieve key: saved=%d bits, invalid, create new key.",
              keyBitSize));
          key = null;
        }
      }
      else
      {
        int keyBitSize;
        if (key != null)
        {
          keyBitSize = key.length * 8;
        }
        else
        {
          keyBitSize = 0;
        }
        
        AcxLog.logInfo(TAG, "[rawdata,encrypter] WARNING, key size does not match.");
        AcxLog.logInfo(TAG, String.format(
            "[rawdata,encrypter] retrieve key: saved=%d bits loaded=%d bits",
            keyByteSize * 8, keyBitSize));
        AcxLog.logInfo(TAG, "[rawdata,encrypter] create new key.");
        key = null;
      }
    }
    else
    {
      AcxLog.logInfo(TAG, "[rawdata,encrypter] no key was retrieved");
    }

    return key;
  }

  
  /**
   * Shared path for encrypt and decrypt; any failure to obtain the instance returns null.
   */
  private static String crypt(Context context, String input, boolean isEncrypt)
  {
    String output = null;
    
    // 1. get the encrypter.
    PrefKeyEncrypter encrypter = null;
    try
    {
      encrypter = getInstance(context);
    }
    catch (NoSuchAlgorithmException e)
    {
      AcxLog.logInfo(TAG, "[rawdata,encrypter] getting encrypter failed by no such algorithm exception.");
      return output;
    }
    catch (Exception e)
    {
      AcxLog.logInfo(TAG, "[rawdata,encrypter] getting an instance of Encrypter failed. ");
      return output;
    }

    // 2. encrypt or decrypt the data.
    output = encrypter.transform(input, isEncrypt);

    
    // 3. return the result.
    return output;
  }
  
  
  /**
   * Synchronized on the instance so transforms do not interleave with one another or with
   * clearKey's change to the key field.
   */
  private synchronized String transform(String input, boolean isEncrypt)
  {
    // encrypt or decrypt the data.
    String output = null;
    if (isEncrypt)
    {
      try
      {
        // encryptBytes returns null on failure, which leaves output null.
        byte[] raw = encryptBytes(key, input.getBytes("UTF8"));
        if (raw != null)
        {
          // Base64.DEFAULT inserts line breaks, and the decode below accepts them.
          output = Base64.encodeToString(raw, Base64.DEFAULT);
        }
      }
      catch (UnsupportedEncodingException e)
      {
        AcxLog.logInfo(TAG, "[rawdata,encrypter] transform(): unsupported encoding exception.");
      }
      catch (Exception e)
      {
        AcxLog.logInfo(TAG, "[rawdata,encrypter] transform.encode(): exception=" + e.getMessage());
        e.printStackTrace();
      }
    }
    else
    {
      // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not caught
      // here and propagates out of decrypt.
      byte[] enc = Base64.decode(input, Base64.DEFAULT);
      byte[] raw = decryptBytes(key, enc);
      if (raw != null)
      {
        try
        {
          output = new String(raw, "UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
          AcxLog.logInfo(TAG, "[rawdata,encrypter] transform(): unsupported encoding exception.");
        }
      }
    }

    return output;
  }

  
  /**
   * Every failure is logged and yields null; only an invalid key also triggers clearKey.
   */
  private byte[] encryptBytes(byte[] key, byte[] original)
  {
    byte[] encrypted = null;
    SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

    try
    {
    	AcxLog.logInfo(TAG, String.format(
      		"[rawdata,encrypter] encrypt(): keySize=%dbits dataSize=%dbytes", key.length * 8, original.length));
    	// Bare "AES" with no IV uses the provider defaults, matching the transformation in
    	// decryptBytes.
    	Cipher cipher = Cipher.getInstance("AES");
    	
      try
      {
      	cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

      	try
      	{
      		encrypted = cipher.doFinal(original);
      	}
      	catch (IllegalBlockSizeException e)
      	{
      		AcxLog.logInfo(TAG, "[rawdata,encrypter] encrypt(): cipher.doFinal, block size exception: " + e.getMessage());
      	}
      	catch (BadPaddingException e)
      	{
      		AcxLog.logInfo(TAG, "[rawdata,encrypter] encrypt(): cipher.doFinal, bad padding exception: " + e.getMessage());
      	}
      }
      catch (InvalidKeyException e)
      {
      	AcxLog.logInfo(TAG, "[rawdata,encrypter] encrypt(): cipher.init, Invalid key: " + e.getMessage());
      	// The current call still returns null; the next call gets a freshly derived key.
      	clearKey();
      }
    }
    catch (NoSuchAlgorithmException e)
    {
      AcxLog.logInfo(TAG, "[rawdata,encrypter] encrypt(): get cipher failed. No such algorithm: " + e.getMessage());
    }
    catch (NoSuchPaddingException e)
    {
      AcxLog.logInfo(TAG, "[rawdata,encrypter] encrypt(): get cipher failed. No such padding: " + e.getMessage());
    }

    return encrypted;
  }


  private byte[] decryptBytes(byte[] key, byte[] encrypted)
  {
    byte[] original = null;
    SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
    
    try
    {
      AcxLog.logInfo(TAG, String.format(
    		  "[rawdata,encrypter] decrypt(): keySize=%dbits dataSize=%dbytes", key.length * 8, encrypted.length));
      Cipher cipher = Cipher.getInstance("AES");
      
      try
      {
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        try
        {
        	// A BadPaddingException here usually means the data was encrypted under a different
        	// key, such as one replaced by resetKey; it does not clear the key.
        	original = cipher.doFinal(encrypted);
        }
        catch (IllegalBlockSizeException e)
        {
        	AcxLog.logInfo(TAG, "[rawdata,encrypter] decrypt(): cipher.doFinal, block size exception: " + e.getMessage());
        }
        catch (BadPaddingException e)
        {
        	AcxLog.logInfo(TAG, "[rawdata,encrypter] decrypt(): cipher.doFinal, bad padding exception: " + e.getMessage()); 
        }
      }
      catch (InvalidKeyException e)
      {
      	AcxLog.logInfo(TAG, "[rawdata,encrypter] decrypt(): cipher.init failed. Invalid key: " + e.getMessage());
        // Clears the stored key, so the next getInstance derives a new one.
        clearKey();
      }
    }
    catch (NoSuchAlgorithmException e)
    {
      AcxLog.logInfo(TAG, "[rawdata,encrypter] decrypt(): get cipher failed. No such algorithm: " + e.getMessage());
    }
    catch (NoSuchPaddingException e)
    {
      AcxLog.logInfo(TAG, "[rawdata,encrypter] decrypt(): get cipher failed. No such padding: " + e.getMessage());
    }

    return original;
  }
}
