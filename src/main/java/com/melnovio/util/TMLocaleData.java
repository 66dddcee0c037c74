/*
 * Pairs a country with a language, both fixed once constructed.
 */
package com.melnovio.util;

public class TMLocaleData
{
   public final String country;
   public final String language;

   public TMLocaleData(final String aCountry, final String aLanguage)
   {
      country = aCountry;
      language = aLanguage;
   }
}
