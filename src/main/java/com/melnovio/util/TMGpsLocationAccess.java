package com.melnovio.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Last known position from the GPS or the network provider.
 */
public class TMGpsLocationAccess
{
   private final LocationManager myLocationManager;

   public TMGpsLocationAccess(final Context aContext)
   {
      myLocationManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
   }

   /**
    * null without a fix or without the permission.
    */
   public Location getLocation()
   {
      try
      {
         final Location gps = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
         return gps != null ? gps : myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }
      catch (final Exception e)
      {
         return null;
      }
   }
}
