/*
 * Logging contract: info, error and debug messages with parameters, plus trace and stack-dump
 * calls.
 */
package com.melnovio.util;

public interface TMLog
{
   void info(String message, Object... parameters);

   void error(Throwable aThrowable);

   void error(Throwable aThrowable, String message, Object... parameters);

   void debug(String message, Object... parameters);

   void trace();

   void dumpStackTrace();
}
