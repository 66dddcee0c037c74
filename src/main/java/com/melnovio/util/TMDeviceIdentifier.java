package com.melnovio.util;

import android.util.Base64;

/**
 * Hashed forms of a device id; the number in each name is the size of the text buffer it fills,
 * the terminating zero included.
 */
public class TMDeviceIdentifier
{
   private final String myId;

   public TMDeviceIdentifier(final String anId)
   {
      myId = anId == null ? "" : anId;
   }

   /** MD5 digest in Base64: 24 characters. */
   public String MD5_24()
   {
      return Base64.encodeToString(TMCryptography.digest("MD5", myId), Base64.NO_WRAP);
   }

   /** MD5 digest in hex: 32 characters. */
   public String MD5_33()
   {
      return TMCryptography.hex(TMCryptography.digest("MD5", myId));
   }

   /** SHA-1 digest in hex: 40 characters. */
   public String SHA1_41()
   {
      return TMCryptography.hex(TMCryptography.digest("SHA-1", myId));
   }
}
