/*
 * Encrypts and decrypts strings with AES-CBC; encrypt returns Base64 of a random 16-byte IV
 * followed by the ciphertext, and decrypt reads back that same layout. Both methods build the key
 * the same way, so a string encrypted with a key decrypts with that same key. Any exception is
 * logged and yields null rather than being thrown.
 */
package com.vmware.vum.client;

import com.google.common.primitives.Bytes;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CryptoHelper {

   private static final Log LOG = LogFactory.getLog(CryptoHelper.class);

   private static final String CRYPT_ALGORITHM = "AES/CBC/PKCS5Padding";
   private static final String RNG_ALGORITHM = "SHA1PRNG";
   private static final int DATA_BLOCK_SIZE = 16;

   public String encrypt(String message, String key) {
      try {
         // Generate IV
         byte iv[] = new byte[DATA_BLOCK_SIZE];
         // A fresh random IV on each call makes repeated encryptions of the same text differ.
         SecureRandom.getInstance(RNG_ALGORITHM).nextBytes(iv);
         IvParameterSpec ivspec = new IvParameterSpec(iv);

         Cipher cipher = Cipher.getInstance(CRYPT_ALGORITHM);
         SecretKeySpec secretKey = getSecretKey(key);

         // Encrypt the message
         cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
         byte[] cipherText = cipher.doFinal(message.getBytes());
         // Put the IV and cipher text together
         byte[] result = Bytes.concat(ivspec.getIV(), cipherText);
         return Base64.encodeBase64String(result);
      } catch (Exception e) {
         LOG.error("Unable to encrypt message", e);
         return null;
      }
   }

   public String decrypt(String message, String key) {

      try {
         byte[] input = Base64.decodeBase64(message);

         // Extract the IV
         byte[] ivBytes = Arrays.copyOf(input, DATA_BLOCK_SIZE);
         
         // Decrypt the data
         SecretKeySpec secretKey = getSecretKey(key);
         Cipher cipher = Cipher.getInstance(CRYPT_ALGORITHM);
         cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));

         // Extract the "real" message
         byte[] cipherText = Arrays.copyOfRange(input, DATA_BLOCK_SIZE, input.length);
         byte[] plainText = cipher.doFinal(cipherText);
         // Decoding uses the platform default charset, as encrypt's getBytes does, so both ends
         // must share the same charset.
         return new String(plainText);
      } catch (Exception e) {
         LOG.error("Unable to decrypt message", e);
         return null;
      }

   }

   private static SecretKeySpec getSecretKey(String key) {
      // Only the first 16 key bytes are used, giving AES-128; a key shorter than 16 bytes throws,
      // which both callers turn into null.
      return new SecretKeySpec(key.getBytes(), 0, DATA_BLOCK_SIZE, "AES");
   }
}
