/*
 * Gathers device, app, network, locale and location facts and keeps string values in a private
 * preferences file named "global". The constructor obtains the system services and helpers once,
 * through the application context, and the getters later read these fields. Device IMEI and serial
 * are read once during construction and wrapped in TMDeviceIdentifier objects, whose methods give
 * the IMEI and serial getters their results. Many getters return URL-encoded text rather than the
 * raw value.
 */
package com.melnovio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

public class TMUtility
{
   private final Context myContext;
   private final TMGpsLocationAccess myGpsLocationAccess;
   private final SharedPreferences myPreferences;
   private final TelephonyManager myTelephonyManager;
   private final TMDeviceIdentifier myDeviceIdentifier_IMEI;
   private final TMDeviceIdentifier myDeviceIdentifier_Serial;
   private final Display myDefaultDisplay;
   private final TMManifestReader myManifestReader;
   private final TMCryptography myCryptography;
   private final WifiManager myWifiManager;

   public TMUtility(final Context aContext)
   {
      myContext = aContext.getApplicationContext();
      myGpsLocationAccess = new TMGpsLocationAccess(aContext);

      myPreferences = myContext.getSharedPreferences("global", Context.MODE_PRIVATE);
      // myTelephonyManager must be assigned before getIMEI runs on the next line, because getIMEI
      // reads it through retrieveTelephonyDeviceId.
      myTelephonyManager = (TelephonyManager) myContext.getSystemService(Context.TELEPHONY_SERVICE);
      myDeviceIdentifier_IMEI = new TMDeviceIdentifier(getIMEI());
      myDeviceIdentifier_Serial = new TMDeviceIdentifier(this.getDeviceSerial());

      final WindowManager windowManager = (WindowManager) myContext.getSystemService(Context.WINDOW_SERVICE);

      myDefaultDisplay = windowManager.getDefaultDisplay();
      myManifestReader = new TMManifestReader(aContext);
      myCryptography = new TMCryptography();
      this.myWifiManager = (WifiManager) this.myContext.getSystemService(Context.WIFI_SERVICE);
   }

   /**
    * Millisecond wall-clock time scaled to nanoseconds, so the resolution stays one millisecond:
    * 1,500 ms gives 1,500,000,000.
    */
   public final long getNanotime()
   {
      return System.currentTimeMillis() * 1000 * 1000;
   }

   public final String getWifiStatus()
   {
      return this.myWifiManager.isWifiEnabled() ? "enabled" : "disabled";
   }

   /**
    * ZONE_OFFSET is the raw offset in milliseconds without daylight saving; dividing by 3.6e6 and
    * rounding gives hours, so +5:30 (19,800,000 ms) becomes 5.5 and then 6.
    */
   public final String getTimeZone()
   {
      // raw zone offset in whole hours
      final long offsetHours = Math.round(Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 3.6e6);
      String timeZone = "UTC";

      // Negative offsets already carry their minus sign, while zero and positive ones get an
      // explicit plus, which URL encoding turns into %2B: +2 gives UTC%2B2, -5 gives UTC-5.
      if (offsetHours < 0)
      {
         timeZone = java.net.URLEncoder.encode(timeZone + offsetHours);
      }
      else
         timeZone = java.net.URLEncoder.encode(timeZone + "+" + offsetHours);

      return timeZone;

   }

   public final String getShortIMEI()
   {
      return myDeviceIdentifier_IMEI.MD5_24();
   }

   public final String getMD5IMEI()
   {
      return myDeviceIdentifier_IMEI.MD5_33();
   }

   public final String getSHA1IMEI()
   {
      return myDeviceIdentifier_IMEI.SHA1_41();
   }

   public final String getShortSerial()
   {
      return myDeviceIdentifier_Serial.MD5_24();
   }

   public final String getMD5Serial()
   {
      return myDeviceIdentifier_Serial.MD5_33();
   }

   public final String getSHA1Serial()
   {
      return myDeviceIdentifier_Serial.SHA1_41();
   }

   public final String getBundleIdentifier()
   {
      return java.net.URLEncoder.encode(myManifestReader.getPackageName());
   }

   public final String getAppVersion()
   {
      return java.net.URLEncoder.encode(myManifestReader.getAppVersion());
   }

   public final String getAppName()
   {
      return java.net.URLEncoder.encode(myManifestReader.getApplicationName());
   }

   /**
    * An exception from the telephony lookup is printed and swallowed, so the identifier is then
    * built from an empty string.
    */
   private final String getIMEI()
   {
      String imei = "";

      try
      {
         imei = retrieveTelephonyDeviceId();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return imei;
   }

   /**
    * Same fallback as getIMEI: on an exception the serial becomes an empty string.
    */
   private final String getDeviceSerial()
   {
      String deviceSerial = "";

      try
      {
         deviceSerial = retrieveDeviceSerialNumber();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return deviceSerial;
   }

   public final String getDeviceModel()
   {
      return java.net.URLEncoder.encode(Build.MODEL);
   }

   public final String getOSVersion()
   {
      return java.net.URLEncoder.encode(Build.VERSION.RELEASE);
   }

   public final String retrieveTelephonyDeviceId() throws Exception
   {
      return myTelephonyManager.getDeviceId();
   }

   public final String retrieveDeviceSerialNumber() throws Exception
   {
      // SystemProperties is not part of the public SDK, so it is reached by reflection; get is
      // static, so the receiver passed to invoke is ignored. A missing class or method throws,
      // which getDeviceSerial catches.
      final Class<?> systemProperties = Class.forName("android.os.SystemProperties");

      final Method method = systemProperties.getMethod("get", String.class);
      return (String) method.invoke(systemProperties, "ro.serialno");
   }

   public TMLocaleData userDefaultLocale()
   {
      final Locale userDefaultLocale = Locale.getDefault();
      return new TMLocaleData(userDefaultLocale.getCountry(), userDefaultLocale.getLanguage());
   }

   public final TMLocationData lastKnownLocation()
   {
      final Location location = myGpsLocationAccess.getLocation();
      // With no known location the result is 0, 0; the TMLocationData constructor takes longitude
      // before latitude.
      return location == null ? new TMLocationData(0, 0) : new TMLocationData(location.getLongitude(), location.getLatitude());
   }

   /**
    * The carrier name, SIM operator code and SIM serial hash are read only when the SIM is ready
    * and are empty otherwise; retrieveMobileNetworkCode has no such check.
    */
   public final String retrieveCarrier()
   {
      if (myTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
         return java.net.URLEncoder.encode(myTelephonyManager.getSimOperatorName());
      else
         return "";
   }

   public final String retrieveSimNetworkCode()
   {
      if (myTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
         return myTelephonyManager.getSimOperator();
      else
         return "";
   }

   public final String retrieveMobileNetworkCode()
   {
      return myTelephonyManager.getNetworkOperator();
   }

   public final String retrieveSimIdMD5Hash()
   {
      // The SIM serial is passed through myCryptography.md5, and that result is what gets
      // returned.
      if (myTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
         return myCryptography.md5(myTelephonyManager.getSimSerialNumber());
      else
         return "";
   }

   public TMLanguage determineSystemLanguage()
   {
      // Uses the display name of the resource configuration's locale, which is a separate source
      // from the Locale.getDefault used by userDefaultLocale.
      return new TMLanguage((myContext.getResources().getConfiguration()).locale.getDisplayName());
   }

   public boolean isStored(final String aKey)
   {
      return myPreferences.contains(aKey);
   }

   public void store(final String aKey, final String aValue)
   {
      // commit writes synchronously on the calling thread, and its success flag is discarded.
      myPreferences.edit().putString(aKey, aValue).commit();
   }

   public String restore(final String aKey)
   {
      // Returns null when the key is absent.
      return myPreferences.getString(aKey, null);
   }


   /**
    * Width and height come from the Display obtained in the constructor.
    */
   public int displayWidth()
   {
      return myDefaultDisplay.getWidth();
   }

   public int displayHeight()
   {
      return myDefaultDisplay.getHeight();
   }
}
