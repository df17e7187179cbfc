/*
 * Holds the AES primitives for the crypto package: PBKDF2 key derivation from a password and salt,
 * CBC ciphers with PKCS5 padding and a random 16-byte IV, and string encryption to Base64. encrypt
 * and decrypt take a Key from deriveKey or newKeyWithSalt, and CipherStreams uses the same helpers
 * for streams. The IV-then-ciphertext layout and the 16-byte IV and salt lengths are shared by the
 * encrypting and decrypting methods and must change together.
 */
package tk.beldavio.ical.tools.crypto;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("TrulyRandom")
public class CipherUtils
{
	public static Key deriveKey(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Derive the key, given password and salt
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // 1000 PBKDF2 iterations and a 128-bit output give a 16-byte AES-128 key; these values
        // must equal those in newKeyWithSalt, or data stored earlier can no longer be decrypted.
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 128);
        SecretKey temp = factory.generateSecret(spec);
        // Rewraps the raw derived bytes under the algorithm name AES so the key matches the AES
        // cipher.
        return new SecretKeySpec(temp.getEncoded(), "AES");
	}

	public static String encrypt(Key key, String plainText) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // UTF-8 here pairs with the UTF-8 decoding in decrypt.
        byte[] plainTextBytes = plainText.getBytes("UTF-8");

        Pair<Cipher, byte[]> result = encryptCipher(key);
        // A new random IV on each call means equal plaintexts give different outputs.
        byte[] encrypted = result.first.doFinal(plainTextBytes);

        // store or send IV and encrypted together
        byte[] ivAndEncrypted = new byte[encrypted.length + result.second.length];

        // The IV goes first so decrypt can take the first 16 bytes as the IV.
        System.arraycopy(result.second, 0, ivAndEncrypted, 0, result.second.length);
        System.arraycopy(encrypted, 0, ivAndEncrypted, result.second.length, encrypted.length);

        // Example: 5 plaintext bytes pad to one 16-byte block, and with the 16 IV bytes that makes
        // 32 bytes, which encode to 43 characters with no padding signs and no line breaks.
        return Base64.encodeToString(ivAndEncrypted, Base64.NO_WRAP | Base64.NO_PADDING);
    }


	public static String decrypt(Key key, String ivAndEncryptedInBase64) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // The flags match those used in encrypt.
        byte[] ivAndEncrypted = Base64.decode(ivAndEncryptedInBase64, Base64.NO_WRAP | Base64.NO_PADDING);
        byte[] iv = new byte[16];
        // Input that decodes to fewer than 16 bytes makes this length negative and throws
        // NegativeArraySizeException.
        byte[] encrypted = new byte[ivAndEncrypted.length - iv.length];

        System.arraycopy(ivAndEncrypted, 0, iv, 0, iv.length);
        System.arraycopy(ivAndEncrypted, iv.length, encrypted, 0, encrypted.length);

		Cipher cipher = decryptCipher(key, iv);

        // A wrong key usually fails here with BadPaddingException; if the padding happens to look
        // valid, garbled text is returned instead.
        byte[] decrypted = cipher.doFinal(encrypted);

        return new String(decrypted, "UTF-8");
    }

	public static Pair<Key, byte[]> newKeyWithSalt(String masterPassword) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Derive the key, given password and salt
		SecureRandom random = new SecureRandom();
		// The 16-byte salt matches the size decryptStream reads back.
		byte[] salt = random.generateSeed(16);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// Uses the same parameters as deriveKey, so deriveKey(masterPassword, salt) rebuilds this
		// key from the returned salt.
		KeySpec spec = new PBEKeySpec(masterPassword.toCharArray(), salt, 1000, 128);
		SecretKey temp = factory.generateSecret(spec);
		SecretKey key = new SecretKeySpec(temp.getEncoded(), "AES");
		// The pair holds the key first and the salt second; the salt must be stored with the data
		// to decrypt it later.
		return new Pair<>(key, salt);
	}

	public static Cipher decryptCipher(Key key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // iv must be 16 bytes, the AES block size, or init throws
        // InvalidAlgorithmParameterException.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		return cipher;
	}

	public static Pair<Cipher, byte[]> encryptCipher(Key key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		SecureRandom random = new SecureRandom();
        // The IV is returned in the pair because callers must store it next to the ciphertext.
        byte[] iv = random.generateSeed(16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		return new Pair<>(cipher, iv);
	}
}
