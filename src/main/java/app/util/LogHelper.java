/*
 * Small static helpers for building log strings and writing them through
 * CharUtils.logDebugMessage.
 */
package app.util;

import app.pos.protocol.CharUtils;

import java.util.HashMap;

public class LogHelper {
   public static String concat(String left, String right) {
      return left + right;
   }

   public static StringBuilder newBuilder(String prefix) {
      return new StringBuilder().append(prefix);
   }

   /**
    * Logs the message, then returns a new, empty map.
    */
   public static HashMap logAndNewMap(String tag, String message) {
      CharUtils.logDebugMessage(tag, message);
      return new HashMap();
   }

   /**
    * Appends the CharUtils.bytesToHex form of the bytes to the caller's builder, which is modified
    * in place, and logs the whole builder under tag.
    */
   public static void logBytes(byte[] bytes, StringBuilder builder, String tag) {
      builder.append(CharUtils.bytesToHex(bytes));
      CharUtils.logDebugMessage(tag, builder.toString());
   }
}
