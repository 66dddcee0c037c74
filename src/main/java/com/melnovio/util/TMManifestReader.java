/*
 * Reads the app's package name, version name and ApplicationInfo from PackageManager once, in the
 * constructor, and keeps them for the getters. If the package lookup fails, the version falls back
 * to "0" and a blank ApplicationInfo is used, so the later getters still have non-null fields to
 * read.
 */
package com.melnovio.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class TMManifestReader
{
   private final PackageManager myPackageManager;
   private final String myPackageName;
   private String myPackageVersion;
   private ApplicationInfo myApplicationInfo;

   public TMManifestReader(Context context)
   {
      Context buffered = context.getApplicationContext();

      myPackageManager = buffered.getPackageManager();
      myPackageName = buffered.getPackageName();
      try
      {
         // The version is looked up by the passed context's package name, while the application
         // info uses the name taken from the application context.
         myPackageVersion = myPackageManager.getPackageInfo(context.getPackageName(), 0).versionName;
         myApplicationInfo = myPackageManager.getApplicationInfo(myPackageName, 0);
      }
      catch (final PackageManager.NameNotFoundException e)
      {
         // Both fields are set in this fallback path so neither stays null after a failed lookup.
         myPackageVersion = "0";
         myApplicationInfo = new ApplicationInfo();

         e.printStackTrace();
      }
   }

   public String getAppVersion()
   {
      return myPackageVersion;
   }

   public String getPackageName()
   {
      return myPackageName;
   }

   public String getApplicationName()
   {
      // The label is resolved on each call from the kept ApplicationInfo, which is blank if the
      // constructor's lookup failed.
      return myPackageManager.getApplicationLabel(myApplicationInfo).toString();
   }
}
