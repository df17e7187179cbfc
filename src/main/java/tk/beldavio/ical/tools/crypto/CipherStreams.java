/*
 * Wraps byte streams for password-based AES encryption and decryption in one layout: a 16-byte
 * salt, a 16-byte IV, then the ciphertext. encryptStream writes that header and returns a cipher
 * stream over the rest; decryptStream reads the header back, derives the key again with
 * CipherUtils and returns a cipher stream over the remaining bytes. On any failure during setup,
 * both close the given stream and rethrow.
 */
package tk.beldavio.ical.tools.crypto;

import android.util.Pair;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import tk.beldavio.android.utils.IoUtils;

public class CipherStreams
{
	public static CipherOutputStream encryptStream(String password, OutputStream stream) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		try {
			// The salt is fresh on each call, so the same password gives a different key and
			// header each time.
			Pair<Key, byte[]> keyPair = CipherUtils.newKeyWithSalt(password);
			Pair<Cipher, byte[]> cipherPair = CipherUtils.encryptCipher(keyPair.first);
			// Salt must be written before IV, because decryptStream reads them in this order and
			// takes 16 bytes each, the sizes CipherUtils generates.
			stream.write(keyPair.second);
			stream.write(cipherPair.second);
			// The caller owns the returned stream and must close it, since the final padded block
			// is only written on close.
			return new CipherOutputStream(stream, cipherPair.first);
		} catch (Exception e) {
			IoUtils.closeQuietly(stream);
			// The original exception is rethrown as is; Java's precise rethrow lets it pass as one
			// of the declared types.
			throw e;
		}

	}

	public static CipherInputStream decryptStream(String password, InputStream stream) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		try {
			byte[] salt = new byte[16];
			// readFully throws EOFException if fewer than 16 bytes remain; DataInputStream does
			// not buffer, so the second wrapper continues right after the salt.
			new DataInputStream(stream).readFully(salt);
			byte[] iv = new byte[16];
			new DataInputStream(stream).readFully(iv);
			Key key = CipherUtils.deriveKey(password, salt);
			// A wrong password is not detected here, since the header holds no check value.
			Cipher cipher = CipherUtils.decryptCipher(key, iv);
			return new CipherInputStream(stream, cipher);
		} catch (Exception e) {
			IoUtils.closeQuietly(stream);
			throw e;
		}
	}
}
