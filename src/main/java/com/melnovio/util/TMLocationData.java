package com.melnovio.util;

/**
 * Longitude first, as TMUtility passes it.
 */
public class TMLocationData
{
   public final double longitude;
   public final double latitude;

   public TMLocationData(final double aLongitude, final double aLatitude)
   {
      longitude = aLongitude;
      latitude = aLatitude;
   }
}
