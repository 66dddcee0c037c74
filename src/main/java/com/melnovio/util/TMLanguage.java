/*
 * Holds a language's display name, fixed at construction.
 */
package com.melnovio.util;

public class TMLanguage
{
   public final String displayName;

   public TMLanguage(final String aDisplayName)
   {
      displayName = aDisplayName;
   }
}
