package com.cyvevex.digipass.util;

import com.cyvevex.digipass.api.DP4Java;

import java.util.Calendar;

/**
 * Library static utility methods.
 * 
 */
public class VDS_UtilsPublic
{
   /**
    * Returns the string representation of the current time.
    * 
    * @return Current time.
    */
   public static String currentTimeString()
   {
      return VDS_Utils.getGmtTime();
   }

   /**
    * Creates formatted string from non-formatted string.
    * 
    * @param key
    *           Non-formatted key.
    * @param regEx
    *           group format matching regular expression.
    * @param separator
    *           Separator to use between groups.
    * @return Formatted string.
    */
   public static String formatKey(String key, String regEx, String separator)
   {
      return VDS_Utils.formatKey(key, regEx, separator);
   }

   /**
    * Format the time and date according to the date format and time zone.
    * 
    * @param date
    *           Date to process.
    * @param datePattern
    *           Date pattern to use for formatting.
    * @return Formatted time and date.
    */
   public static String formatDate(Calendar date, String datePattern)
   {
      return VDS_Utils.formatDate(date, datePattern);
   }

   /**
    * Transforms a bytes array in a byte string.
    * 
    * @param abBytes
    *           Bytes array to process.
    * @return String representation of byte array content.
    */
   public static String bytesToString(byte[] abBytes)
   {
      return VDS_Utils.bytesToString(abBytes);
   }

   /**
    * Computes the calendar time from a time in milliseconds.
    * 
    * @param time
    *           Value to compute calendar time of.
    * @return Calendar time.
    */
   public static Calendar toCalendar(long time)
   {
      return VDS_Utils.toCalendar(time);
   }

   /**
    * Unwraps a bytes array from a string representation of itself.
    * 
    * @param source
    *           Non-formatted string byte array.
    * @return Array of byte.
    */
   public static byte[] decodeBytes(String source)
   {
      return VDS_Utils.hexToBytes(source);
   }

   /**
    * Extract bytes from array.
    * 
    * @param src
    *           Source of information.
    * @param howMuch
    *           Amount of bytes to extract.
    * @return Extracted bytes.
    */
   public static byte[] extractBytes(byte[] src, int howMuch)
   {
      return VDS_Utils.extractBytes(src, howMuch);
   }

   /**
    * Splits a string.
    * 
    * @param source
    *           to split.
    * @param startToRemove
    *           Second string argument of the split.
    * @return Array of string.
    */
   public static String[] splitString(String source, String startToRemove)
   {
      return VDS_Utils.split(source, startToRemove);
   }

   /**
    * Computes an hash for a given string. Must be used in no critical context only.
    * 
    * @param source
    *           String to process.
    * @return Resulting hash.
    */
   public static int computeHash(String source)
   {
      return VDS_Utils.computeHash(source);
   }

   /**
    * Normalizes a 64 bits integer.
    * 
    * @param localValue
    *           Value to process.
    * @return Normalized value.
    */
   public static long normalizeLong(long localValue)
   {
      return VDS_Utils.normalizeLong(localValue);
   }

   /**
    * Retrieves the version of the library.
    * 
    * @return Version of the library.
    */
   public static String getVersionString()
   {
      return DP4Java.VERSION;
   }

   /**
    * Gets the hexadecimal string value of a byte array.
    * 
    * @param abBytes
    *           Array of byte to process.
    * @return String representation of byte array content.
    */
   public static String toHexString(byte[] abBytes)
   {
      return VDS_Utils.bytesToHex(abBytes);
   }

   /**
    * Parses a string decimal representation: it works only with positive numbers.
    * 
    * @param decimal
    *           Decimal number to process.
    * @return Decoded number.
    */
   public static long parseLong(String decimal)
   {
      return VDS_Utils.parseLong(decimal);
   }

   /**
    * Returns true if bytes[] only contains of ASCII characters.
    * 
    * @param abBytes
    *           to test.
    * @return true if contains only ASCII characters.
    */
   public static boolean isValidBytes(byte[] abBytes)
   {
      return VDS_Utils.isValidBytes(abBytes);
   }

   /**
    * Transforms a bytes array in a byte string and removes all non-ASCII chars.
    * 
    * @param abBytes
    *           Bytes array to process.
    * @return String representation of byte array content.
    */
   public static String bytesToText(byte[] abBytes)
   {
      return VDS_Utils.bytesToText(abBytes);
   }
}
