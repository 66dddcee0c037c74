/*
 * Hashes text with a named MessageDigest algorithm over its UTF-8 bytes and writes the digest as
 * lower-case hex. md5 combines the two static helpers, which TMDeviceIdentifier also calls
 * directly.
 */
package com.melnovio.util;

import java.security.MessageDigest;

public class TMCryptography
{
   /**
    * Lower-case hex digest; "" when the text is null.
    */
   public String md5(final String aText)
   {
      return aText == null ? "" : hex(digest("MD5", aText));
   }

   static byte[] digest(final String anAlgorithm, final String aText)
   {
      try
      {
         return MessageDigest.getInstance(anAlgorithm).digest(aText.getBytes("UTF-8"));
      }
      catch (final Exception e)
      {
         // Any failure, such as an unknown algorithm name, becomes an unchecked exception, so
         // callers need no try block.
         throw new IllegalStateException(e);
      }
   }

   static String hex(final byte[] aDigest)
   {
      final StringBuilder hex = new StringBuilder();
      for (final byte b : aDigest)
         hex.append(String.format("%02x", b & 0xff));
      return hex.toString();
   }
}
