/*
 * Encrypts and decrypts text with an AES key that PBKDF2 derives from a fixed prefix plus the
 * device manufacturer and model, and the key is held in a lazily created singleton. There are two
 * formats. The byte methods use the "AES" transformation with provider defaults and no IV. The
 * string methods produce Base64 ciphertext, "]", then a Base64 IV, using CBC with PKCS5 padding
 * and a fresh random IV. Every public method first calls ensureKey, which derives the key when the
 * field is null. An InvalidKeyException clears the field, so the next call derives it again.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PassphraseCipher
{
  /**
   * Shared instance, created on the first getInstance call and reused afterwards.
   */
  private static PassphraseCipher instance = null;

  static final String TAG = PassphraseCipher.class.getSimpleName();

  /**
   * Returns the shared instance, building it on first use; construction attempts the key
   * derivation at once.
   */
  public static PassphraseCipher getInstance()
  {
    if (instance == null)
    {
      instance = new PassphraseCipher();
    }
    return instance;
  }

  
  // ////////////////////////////////////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////////////
  // Start of instance's variables and methods.

  private byte[] key; // the key used for encryption and decryption.

  /**
   * Constructor.
   */
  private PassphraseCipher()
  {
    // Derives the key eagerly; if derivation fails the field stays null and each later public call
    // retries through ensureKey.
    ensureKey();
  }

  /**
   * Returns null for null text or when no key can be derived. An InvalidKeyException clears the
   * key and also yields null, while any other cipher or encoding exception propagates to the
   * caller.
   */
  public byte[] encrypt(String clearText) throws Exception
  {
    byte[] cipherBytes = null;
    if (clearText == null)
    {
      AcxLog.logInfo(TAG, "[encryption] encrypt: clear text is null, return null.");    
    }
    else if (!ensureKey())
    {
      AcxLog.logInfo(TAG, "[encryption] encrypt: setting a key failed, return null.");
    }
    else
    {
      try
      {
        cipherBytes = encryptWithKey(key, clearText);
      }
      catch (InvalidKeyException e)
      {
        // With the field null, the next call's ensureKey derives the key again from the same
        // passphrase and salt.
        key = null;
        AcxLog.logInfo(TAG, "[encryption] encrypt: invalid key exception, reset key.");
      }
    }

    return cipherBytes;
  }

  /**
   * Uses the bare "AES" transformation with no IV, so the provider's default mode and padding
   * apply; only decryptWithKey, which builds the identical transformation, can read its output.
   */
  @SuppressLint("TrulyRandom") 
  private static byte[] encryptWithKey(byte[] key, String clearText)
      throws Exception
  {
    Preconditions.assertNotNull(key, "key");
    Preconditions.assertNotNull(clearText, "clearText");
    
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, keySpec);

    // The text is encrypted as UTF-8, but the log below counts clearText.getBytes() in the
    // platform default charset, so the logged length can differ for non-ASCII text.
    byte[] cipherBytes = cipher.doFinal(clearText.getBytes("UTF8"));
    AcxLog.logInfo(TAG, String.format(
        "[encryption] encrypt: clearText: %d bytes, cipherByte: %d bytes", 
        clearText.getBytes().length, cipherBytes.length));

    return cipherBytes;
  }

  /**
   * Mirrors encrypt: null input or a missing key gives null, InvalidKeyException clears the key
   * and gives null, and padding or other failures propagate.
   */
  public String decrypt(byte[] cipherBytes) throws Exception 
  {
    String clearText = null;
    if (cipherBytes == null)
    {
      AcxLog.logInfo(TAG, "[encryption] decrypt: cipherBytes is null, return null.");    
    }
    else if (!ensureKey())
    {
      AcxLog.logInfo(TAG, "[encryption] decrypt: setting a key failed, return null.");
    }
    else
    {
      try
      {
        clearText = decryptWithKey(key, cipherBytes);
      }
      catch (InvalidKeyException e)
      {
        key = null;
        AcxLog.logInfo(TAG, "[encryption] decrypt: invalid key exception, reset key.");
      }
    }

    return clearText;
  }

  private static String decryptWithKey(byte[] key, byte[] cipherBytes)
      throws Exception 
  {
    Preconditions.assertNotNull(key, "key");
    Preconditions.assertNotNull(cipherBytes, "cipherBytes");
    
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.DECRYPT_MODE, keySpec);

    byte[] clearBytes = cipher.doFinal(cipherBytes);

    // Decodes as UTF-8 to match the encoding used by encryptWithKey.
    String clearText = new String(clearBytes, "UTF8");
    AcxLog.logInfo(TAG, String.format(
        "[encryption] decrypt: cipherByte: %d bytes clearText: %d bytes.", 
        cipherBytes.length, clearText.getBytes().length));

    return clearText;
  }
  
  


  /**
   * Unlike encrypt, this catches every exception and returns null after logging; only an
   * InvalidKeyException also clears the key.
   */
  public String encryptString(String clearText)
  {
    String encryptedString = null;
    if (clearText == null)
    {
      AcxLog.logInfo(TAG, "[encryption] encrypt: clear text is null, return null.");    
    }
    else if (!ensureKey())
    {
      AcxLog.logInfo(TAG, "[encryption] encrypt: setting a key failed, return null.");
    }
    else
    {
      try
      {
        encryptedString = encryptStringWithKey(key, clearText);
      }
      catch (InvalidKeyException e)
      {
        key = null;
        AcxLog.logInfo(TAG, "[encryption] encrypt: invalid key exception, reset key=" + e.getMessage());
      }
      catch (Exception e)
      {
        AcxLog.logInfo(TAG, "[encryption] encrypt: exception=" + e.getMessage());
      }
    }

    return encryptedString;
  }
  
  
  /**
   * Encrypts with a random IV and returns cipher]iv, each part Base64 encoded.
   */
  private static String encryptStringWithKey(byte[] key, String clearText) throws Exception
  {
    Preconditions.assertNotNull(key, "key");
    Preconditions.assertNotNull(clearText, "clearText");
    
    SecureRandom secureRandom = new SecureRandom();
    
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    
    // The IV is one cipher block, 16 bytes for AES, and is random per call, so encrypting the same
    // text twice gives different strings.
    byte[] iv = new byte[cipher.getBlockSize()];
    secureRandom.nextBytes(iv);
    IvParameterSpec ivParams = new IvParameterSpec(iv);
    
    cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParams);

    byte[] cipherBytes = cipher.doFinal(clearText.getBytes("UTF8"));
    AcxLog.logInfo(TAG, String.format(
        "[encryption] encrypt: clearText: %d bytes, cipherByte: %d bytes", 
        clearText.getBytes().length, cipherBytes.length));

    // "]" is outside the Base64 alphabet, so it can separate the parts. Example: 20 UTF-8 bytes
    // pad to 32 cipher bytes, which encode to 44 characters, then "]", then 24 characters for the
    // 16-byte IV; Base64.DEFAULT also appends line breaks.
    String cipherString = Base64.encodeToString(cipherBytes, Base64.DEFAULT);
    String ivString = Base64.encodeToString(iv, Base64.DEFAULT);
    String encryptedString = cipherString + "]" + ivString;
    
    return encryptedString;
  }
  

  /**
   * Returns null when no key can be derived or when decryption throws for any reason, including
   * malformed input; only InvalidKeyException also resets the key.
   */
  public String decryptString(String encryptedString)
  {
    Preconditions.checkNotNull(encryptedString, "encryptedString");

    String clearText = null;
    
    if (!ensureKey())
    {
      AcxLog.logInfo(TAG, "[encryption] decrypt: setting a key failed, return null.");
    }
    else
    {
      try
      {
        clearText = decryptStringWithKey(key, encryptedString);
      }
      catch (InvalidKeyException e)
      {
        key = null;
        AcxLog.logInfo(TAG, "[encryption] decrypt: invalid key exception, reset key=" + e.getMessage());
      }
      catch (Exception e)
      {
        AcxLog.logInfo(TAG, "[encryption] decrypt: exception=" + e.getMessage());
      }
    }

    return clearText;
  }
  
  
  
  private static String decryptStringWithKey(byte[] key, String encryptedString) throws Exception 
  {
    Preconditions.assertNotNull(key, "key");
    Preconditions.assertNotNull(encryptedString, "encryptedString");
    
    // Input needs at least two parts; with no "]" the read of inputs[1] throws
    // ArrayIndexOutOfBoundsException, which decryptString turns into a null result.
    String[] inputs = encryptedString.split("]");
    byte[] cipherBytes = Base64.decode(inputs[0], Base64.DEFAULT);
    // The second part must decode to 16 bytes, or cipher.init rejects the IV.
    byte[] iv = Base64.decode(inputs[1], Base64.DEFAULT);
    
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PAdding");
    
    IvParameterSpec ivParams = new IvParameterSpec(iv);
    cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParams);

    byte[] clearBytes = cipher.doFinal(cipherBytes);

    String clearText = new String(clearBytes, "UTF8");
    AcxLog.logInfo(TAG, String.format(
        "[encryption] decrypt: cipherByte: %d bytes clearText: %d bytes.", 
        cipherBytes.length, clearText.getBytes().length));

    return clearText;
  }
  
  
  /**
   * Sets the key if null.
   */
  private boolean ensureKey()
  {
    boolean hasKey = true;
    
    // if key is null then regenerate it.
    if (key == null)
    {
      AcxLog.logInfo(TAG, "[encryption] reset key.");
      
      // Passphrase and salt are fixed on a given device, so a re-derived key equals the previous
      // one, and data encrypted before a reset stays readable.
      String passPhrase = getPassPhrase();
      byte[] salt = getSalt();
      key = deriveKey(passPhrase.toCharArray(), salt);
      if (key == null)
      {
        hasKey = false;
      }
    } 
    else
    {
      AcxLog.logInfo(TAG, "[encryption] has a key.");
    }
    
    return hasKey;
  }

  
  /**
   * Fixed salt bytes in the platform default charset; the same on every call.
   */
  private static byte[] getSalt()
  {
    return "YOUR_SALT".getBytes();
  }
  
  
  /**
   * Appends Build.MANUFACTURER and Build.MODEL to a fixed prefix, so two devices of the same make
   * and model get the same passphrase.
   */
  static String getPassPhrase()
  {
    return "YOUR_PRIVATE_ID"
        + Build.MANUFACTURER
        + Build.MODEL;
  }
  




  /**
   * Generates a 128 bit AES key from passphrase and salt.
   */
  private static byte[] deriveKey(char[] passphraseOrPin, byte[] salt)
  {
    byte[] key = null;
    try
    {
      SecretKeyFactory secretKeyFactory = SecretKeyFactory
          .getInstance("PBKDF2WithHmacSHA1");

      // PBKDF2 with HMAC-SHA1, 1000 iterations and a 128-bit output gives a 16-byte AES-128 key.
      KeySpec keySpec = new PBEKeySpec(passphraseOrPin, salt, 1000, 128); 
      SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
      AcxLog.logInfo(TAG, "[encryption] generated a key.");
      key = secretKey.getEncoded();
    } 
    catch (Exception e)
    {
      // Any failure is logged and returns null, which makes ensureKey report false.
      AcxLog.logInfo(TAG, "[encryption] failed to generate a key: " + e.getMessage());
      key = null;
    }

    return key;
  }
}
