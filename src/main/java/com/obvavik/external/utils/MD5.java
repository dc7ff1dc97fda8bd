package com.obvavik.external.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes MD5 digests as hexadecimal strings.
 *
 */
public final class MD5 {

  /**
   * An MD5 digest is 16 bytes at two hex digits each, so 32 characters.
   */
  private static final int HASH_VALUE_LENGTH = 32;

  private static final Charset UTF8 = Charset.forName("utf-8");

  /** Make sure nobody creates an instance of this */
  private MD5() {
    // no instances
  }

  /**
   * Generates an MD5 digest from string and return hexadecimal converted value.
   * @param text  text to hash
   * @return String containing hashed value of the given text
   */
  public static String hash(String text) {
    byte[] md5hash;
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      // UTF-8 makes the hash independent of the platform charset. A null text throws
      // NullPointerException.
      byte[] bytes = text.getBytes(UTF8);
      md.update(bytes, 0, bytes.length);
      md5hash = md.digest();
    } catch (NoSuchAlgorithmException ex) {
      // MD5 is required on every Java platform, so this is not expected to happen.
      throw new IllegalStateException(ex);
    }
    return MD5.toHex(md5hash);
  }

  /**
   * Convert to Hex
   *
   * @param data
   *          The data to convert.
   *
   * @return Data converted to Hex format.
   */
  private static String toHex(byte[] data) {
    StringBuilder buf = new StringBuilder(HASH_VALUE_LENGTH);
    for (byte element : data) {
      // High nibble first, then low, e.g. byte 0x3F gives "3f". The mask drops the sign extension
      // of negative bytes, and the loop runs twice per byte.
      int halfbyte = element >>> 4 & 0x0F;
      int two_halfs = 0;
      do {
        if (halfbyte >= 0 && halfbyte <= 9) {
          buf.append((char) ('0' + halfbyte));
        } else {
          buf.append((char) ('a' + (halfbyte - 10)));
        }
        halfbyte = element & 0x0F;
      } while(two_halfs++ < 1);
    }
    return buf.toString();
  }

}
