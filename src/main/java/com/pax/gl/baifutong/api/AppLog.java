package com.pax.gl.baifutong.api;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLog
{

    /**
     * Each constant's name() is copied into the tag, so renaming a constant changes the log tags
     * it produces.
     */
    public static enum ELogModule
    {
        GL, DAL, EMV, IPPI, IPPS, IPPSI;
    }

    /**
     * Joins the file, method and line of the top stack frame with underscores, e.g.
     * Foo.java_run_42. Returns an empty string when the exception carries no stack trace.
     */
    public static String getDebugInfo(Exception e)
    {

        StackTraceElement[] StackTraceEle = e.getStackTrace();
        if (StackTraceEle.length == 0)
        {
            return "";
        }
        StackTraceElement ste = StackTraceEle[0];
        StringBuilder sb = new StringBuilder();
        sb.append(ste.getFileName());
        sb.append("_");
        sb.append(ste.getMethodName());
        sb.append("_");
        sb.append(ste.getLineNumber());

        return sb.toString();
    }

    public static String buildTag(Exception e)
    {
        StringBuffer tag = new StringBuffer();
        tag.append("IPP_").append(getDebugInfo(e));
        return tag.toString();
    }

    public static String buildTag(ELogModule module)
    {
        StringBuffer tag = new StringBuffer();
        tag.append("IPP_").append(module.name());
        return tag.toString();
    }

    /**
     * For module DAL and tag1 "Reader" this yields IPP_DAL_Reader.
     */
    public static String buildTag(ELogModule module, String tag1)
    {
        StringBuffer tag = new StringBuffer();
        tag.append("IPP_").append(module.name()).append("_").append(tag1);
        return tag.toString();
    }

    /**
     * Prepends the current time as month-day hour:minute:second.millis in the default time zone. A
     * new SimpleDateFormat is made on each call, so no formatter is shared between threads.
     */
    public static String buildMsg(String msg)
    {
        StringBuffer msg0 = new StringBuffer();
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        String date = sdf.format(new Date());

        msg0.append(date).append(" ").append(msg);
        return msg0.toString();
    }

    public static void gld(String tag, String msg)
    {
        d(ELogModule.GL, tag, msg);
    }

    public static void glw(String tag, String msg)
    {
        w(ELogModule.GL, tag, msg);
    }

    public static void gle(String tag, String msg)
    {
        e(ELogModule.GL, tag, msg);
    }

    public static void dald(String tag, String msg)
    {
        d(ELogModule.DAL, tag, msg);
    }

    public static void dalw(String tag, String msg)
    {
        w(ELogModule.DAL, tag, msg);
    }

    public static void dale(String tag, String msg)
    {
        e(ELogModule.DAL, tag, msg);
    }

    public static void d(ELogModule module, String tag, String msg)
    {
        String tag0 = buildTag(module, tag);
        String msg0 = buildMsg(msg);
        Log.d(tag0, msg0);
    }

    public static void w(ELogModule module, String tag, String msg)
    {
        String tag0 = buildTag(module, tag);
        String msg0 = buildMsg(msg);
        Log.w(tag0, msg0);
    }

    public static void e(ELogModule module, String tag, String msg)
    {
        String tag0 = buildTag(module, tag);
        String msg0 = buildMsg(msg);
        Log.e(tag0, msg0);
    }

    /**
     * When getMessage() is null, the logged text ends in the word null, because StringBuffer
     * appends null that way.
     */
    public static void e(Exception e)
    {
        String tag0 = buildTag(e);

        String msg0 = buildMsg(e.getMessage());
        Log.e(tag0, msg0);
    }
}
