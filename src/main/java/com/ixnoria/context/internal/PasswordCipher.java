/*
 * Decrypts strings of the form Base64 ciphertext "]" Base64 salt "]" Base64 IV using
 * AES/CBC/PKCS5Padding. The key is derived once, in the constructor, by PBKDF2 from the device
 * identifier returned by DeviceInfo.getImeiMac joined to a fixed string. The key lives in a static
 * field of a synchronized singleton. Decryption failures are printed and return null.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCipher 
{
	private static SecretKey secretKey = null;
	private static IvParameterSpec ivSpec = null;
	private static Cipher encryptCipher = null; 
	private static Cipher decryptCipher = null;
	
	static final String TAG = PasswordCipher.class.getSimpleName();
	
	private static String cachedValue = null;
	private static PasswordCipher instance = null;
	private final Charset charset = Charset.forName("UTF-8");
	
	private PrefKeyEncrypter prefCipher = null;
	
	private final int ITERATIONS = 1000;
	private final int KEY_SIZE = 128;       
	private final int IV_SIZE = 16;
	
	byte[] salt;
	
	/**
	 * Synchronized so only one instance is built. If the constructor throws InvalidKeyException or
	 * InvalidAlgorithmParameterException, this returns null and a later call tries again; the
	 * declared exceptions propagate.
	 */
	public static synchronized PasswordCipher getInstance(Context context) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
	  if (instance == null) {
	    try {
        instance = new PasswordCipher(context);
      } catch (InvalidKeyException e) {
        instance = null;
        e.printStackTrace();
      } catch (InvalidAlgorithmParameterException e) {
        instance = null;
        e.printStackTrace();
      }
	  }
	  return instance;
	}

	private PasswordCipher(Context context) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		// The PBKDF2 password is the device identifier followed by a fixed string.
		String userName = DeviceInfo.getImeiMac(context);
		String deviceKey = "YOUR_PRIVATE_ID";
		String pin = userName+deviceKey;
		
		salt = "YOUR_SALT".getBytes(charset);
		// Forces the salt to exactly 16 bytes: longer input is cut, and shorter input is
		// zero-padded by Arrays.copyOfRange.
		salt = Arrays.copyOfRange(salt, 0, IV_SIZE);
		
    // PBKDF2-HMAC-SHA1 with 1000 iterations and 128 bits yields a 16-byte AES-128 key.
    KeySpec keySpec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_SIZE);
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
    byte[] keyBytes = null;
    try {
      // If generateSecret throws, keyBytes stays null and the SecretKeySpec constructor below
      // throws IllegalArgumentException out of the constructor and getInstance.
      keyBytes = keyFactory.generateSecret(keySpec).getEncoded();
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
    }
    secretKey = new SecretKeySpec(keyBytes, "AES");    
	}
	
	
	/**
	 * Decrypts input of the form cipher]salt]iv, each part Base64 encoded.
	 */
	public synchronized String decrypt(String input) {
	  
	  // Needs at least three "]"-separated parts; fewer cause an ArrayIndexOutOfBoundsException
	  // that is not caught here.
	  String[] inputs = input.split("]");
	  byte[] ciphertext = Base64.decode(inputs[0], Base64.DEFAULT);
	  byte[] saltTmp = Base64.decode(inputs[1], Base64.DEFAULT);
	  byte[] ivTmp = Base64.decode(inputs[2], Base64.DEFAULT);
	  
	  Cipher cipherDe = null;
	  try {
      cipherDe = Cipher.getInstance("AES/CBC/PKCS5Padding");
    } catch (Exception e) {
      e.printStackTrace();
    }
	  // The third part is the CBC IV and must decode to 16 bytes.
	  IvParameterSpec ivParams = new IvParameterSpec(ivTmp);
	  
		byte[] p = null;
		try {
      // A wrong key, bad padding or a bad IV is printed and leaves p null.
      cipherDe.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
      p = cipherDe.doFinal(ciphertext);
    } catch (Exception e) {
      e.printStackTrace();
    }
		String out = null;
		try {
      // When p is null the String constructor throws NullPointerException, which is caught, so the
      // method returns null on every decryption failure.
      out = new String(p, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }
		// Logs only whether decryption succeeded, never the plaintext.
		AcxLog.logInfo(TAG, "decrypted:" + (out != null));
		return out;
	}
	
}
