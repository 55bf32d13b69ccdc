package com.lanrarix.service.account.environment.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.lanrarix.util.Base64Helper;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;

/**
 * Decrypts the passwords of custom mail gateways. An encrypted password is the base64 of a 16-byte
 * IV followed by the AES/CBC/PKCS5Padding ciphertext of the UTF-8 password, under the base64 AES key
 * of the setting "mail.custom.password.key".
 */
public class PasswordCipher {

	private static final Logger logger = LogManager.getLogger(PasswordCipher.class);

	private static final String KEY_PROPERTY = "mail.custom.password.key";

	private static final int IV_LENGTH = 16;

	private final SecretKeySpec key;

	private PasswordCipher(final byte[] key) {
		this.key = new SecretKeySpec(key, "AES");
	}

	/**
	 * @return  the cipher with the key from the settings, or null when no key is set (passwords are
	 *          then kept plain)
	 */
	public static PasswordCipher fromSettings() {
		final String key = ServiceProperties.get(KEY_PROPERTY);
		return StringUtilities.isEmpty(key) ? null : new PasswordCipher(Base64Helper.toBytes(key));
	}

	/**
	 * @param encrypted the encrypted password
	 * @return  the password, or null (logged) when it cannot be decrypted with the key
	 */
	public String decrypt(final String encrypted) {
		try {
			final byte[] data = Base64Helper.toBytes(encrypted);
			// A new Cipher is made on each call because Cipher instances hold state and are not
			// thread-safe.
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The first 16 bytes are the IV. A key that is not 16, 24 or 32 bytes long fails here
			// with InvalidKeyException, so null is returned.
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
			// For input shorter than 16 bytes, copyOf pads the IV with zeros. The negative length
			// then makes doFinal throw IllegalArgumentException, so null is returned.
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			logger.error("Unable to decrypt a mail gateway password with the key of " + KEY_PROPERTY, e);
			return null;
		}
	}
}
