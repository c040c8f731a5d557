/*
 * Decrypts AES-GCM encrypted strings for JavaScript through a React Native native module. decrypt
 * Base64-decodes the input, splits off the nonce, builds the key with getAdjustedKeyData and
 * resolves the promise with the UTF-8 plaintext. Any failure rejects the promise instead.
 */
package com.ralbenor.serverconfig;

import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ELYServerConfigCryptoModule extends ReactContextBaseJavaModule {
  private static final String MODULE_NAME = "ELYServerConfigCrypto";
  private static final String SECRET_KEY_BASE64 =
      "SECRET_KEY_BASE64_PLACEHOLDER";
  private static final int GCM_IV_LENGTH = 12;
  /**
   * Tag length is in bits, so the last 16 bytes of the ciphertext are the authentication tag.
   */
  private static final int GCM_TAG_LENGTH = 128;
  /**
   * Key length in bytes; 32 selects AES-256.
   */
  private static final int AES_KEY_LENGTH = 32;

  ELYServerConfigCryptoModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * Every path ends in exactly one resolve or reject, so the JavaScript caller always gets an
   * outcome.
   */
  @ReactMethod
  public void decrypt(String encryptedValue, Promise promise) {
    try {
      if (encryptedValue == null || encryptedValue.isEmpty()) {
        throw new IllegalArgumentException("Empty encrypted value.");
      }

      // Payload layout: 12-byte IV followed by ciphertext with GCM tag
      byte[] payload = Base64.decode(encryptedValue, Base64.DEFAULT);
      // A payload of 12 bytes would leave an empty ciphertext. Payloads shorter than 28 bytes
      // still pass this check, then fail in doFinal because the tag is missing.
      if (payload.length <= GCM_IV_LENGTH) {
        throw new IllegalArgumentException("Invalid encrypted payload.");
      }

      byte[] iv = Arrays.copyOfRange(payload, 0, GCM_IV_LENGTH);
      byte[] cipherText = Arrays.copyOfRange(payload, GCM_IV_LENGTH, payload.length);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.DECRYPT_MODE,
          new SecretKeySpec(getAdjustedKeyData(), "AES"),
          new GCMParameterSpec(GCM_TAG_LENGTH, iv),
          new SecureRandom());

      // doFinal checks the tag first; a wrong key, altered bytes or wrong nonce throws here.
      byte[] plainBytes = cipher.doFinal(cipherText);
      promise.resolve(new String(plainBytes, StandardCharsets.UTF_8));
    } catch (Exception error) {
      // Also catches Base64 decoding errors on malformed input.
      promise.reject("server_config_decrypt_error", error);
    }
  }

  // Truncates or zero-pads the decoded key to the AES-256 key length
  private static byte[] getAdjustedKeyData() throws GeneralSecurityException {
    // Decoded again on each call; nothing is cached.
    byte[] secretKeyData = Base64.decode(SECRET_KEY_BASE64, Base64.DEFAULT);

    if (secretKeyData.length == AES_KEY_LENGTH) {
      return secretKeyData;
    }

    if (secretKeyData.length > AES_KEY_LENGTH) {
      return Arrays.copyOf(secretKeyData, AES_KEY_LENGTH);
    }

    // For example, a 20-byte key keeps its 20 bytes, and bytes 20 to 31 stay zero.
    byte[] paddedKey = new byte[AES_KEY_LENGTH];
    System.arraycopy(secretKeyData, 0, paddedKey, 0, secretKeyData.length);
    return paddedKey;
  }
}
