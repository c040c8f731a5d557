/*
 * Checks the module against payloads built here: base64 of a 12-byte nonce, the AES-GCM ciphertext
 * and a 16-byte tag, under the key the module is expected to hold. Good values must resolve to the
 * exact text, and bad ones must reject with one error code.
 */
package com.ralbenor.serverconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class ELYServerConfigCryptoModuleTest {
  private final ELYServerConfigCryptoModule module = DecryptExample.module();

  private static byte[] encrypt(String text) throws Exception {
    byte[] input = text.getBytes(StandardCharsets.UTF_8);
    byte[] payload = new byte[12 + input.length + 16];
    // The random fill supplies the nonce, and doFinal then overwrites everything after it with the
    // ciphertext and tag.
    new SecureRandom().nextBytes(payload);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // copyOf pads or trims the decoded key to 32 bytes, which makes it an AES-256 key.
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(
        Base64.decode("SECRET_KEY_BASE64_PLACEHOLDER", Base64.DEFAULT), 32), "AES"),
        new GCMParameterSpec(128, payload, 0, 12));
    cipher.doFinal(input, 0, input.length, payload, 12);
    return payload;
  }

  private String decrypt(byte[] payload) {
    return DecryptExample.decrypt(module, Base64.encodeToString(payload, Base64.NO_WRAP));
  }

  @Test
  public void resolvesValuesEncryptedUnderTheModuleKey() throws Exception {
    assertEquals("{\"flag\":true}", decrypt(encrypt("{\"flag\":true}")));
    // Non-ASCII text checks that UTF-8 survives the round trip.
    assertEquals("Grüße, 世界", decrypt(encrypt("Grüße, 世界")));
  }

  @Test
  public void rejectsEmptyShortMalformedAndChangedValues() throws Exception {
    byte[] changed = encrypt("value");
    // Flipping one bit of the first ciphertext byte must make the GCM tag check fail.
    changed[12] ^= 1;
    for (String outcome : new String[] {DecryptExample.decrypt(module, ""), decrypt(new byte[12]),
        DecryptExample.decrypt(module, "A"), decrypt(changed)}) {
      assertTrue(outcome, outcome.startsWith("rejected server_config_decrypt_error: "));
    }
  }
}
