/*
 * Static logging front end over androlog. Each logging method formats its message with
 * String.format, prefixes it with the calling class or a given tag in brackets, and writes it at
 * the matching level. Warn, error and fatal calls also pass the level, origin, message and a
 * throwable to reportToTracker, building a new Exception from the message when none is given. init
 * loads the androlog configuration and decides dev mode, which is the only state besides the log
 * tag and the default level.
 */
package com.quavebex.bb.core.utils;

import android.content.Context;

import de.akquinet.android.androlog.Constants;
import de.akquinet.android.androlog.Log;

public class Logger
{
    private static final String LOG_PROPERTIES = "bb";
    private static final String EXCEPTION_TAG = "tag";
    private static final String EXCEPTION_MESSAGE = "message";
    private static final String EXCEPTION_LEVEL = "level";

    private static String TAG = "bb";
    private Logger mInstance;
    private static boolean mDevMode;

    static {
        // The default level is DEBUG from class load, before init or setLogLevel can change it.
        Log.setDefaultLogLevel(Constants.DEBUG);
    }

    public static void setLogTag(String tag) {
        // Affects only the overloads that take no explicit tag argument.
        TAG = tag;
    }

    public static void setLogLevel(int logLevel) {
        Log.setDefaultLogLevel(logLevel);
    }

    public static void init(Context c)
    {
        Log.init(LOG_PROPERTIES);
        try
        {
            // Dev mode applies on an emulator or when versionName contains SNAPSHOT, and only then
            // are logging and reporting force-activated. On a device, a null versionName or a
            // failed package lookup throws and is caught below, which leaves prod behavior.
            if (DeviceUtils.isRunningOnEmulator()
                    || c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName.contains("SNAPSHOT")) {
                mDevMode = true;
                // Calls made from init report Logger itself as the caller class, because init is
                // the frame the stack depth lands on.
                debug("logger running in dev mode");
                Log.activateLogging();
                Log.activateReporting();
            }
            else
            {
                debug("logger running in prod mode");
            }
        }
        catch (Exception e)
        {
            Log.e(e, "unable to load application configuration from raw resource");
        }

        // Reports the level name resolved through getLogLevelName, e.g. DEBUG unless the loaded
        // configuration or setLogLevel changed it.
        info("logger initialized with log level %s", (Object) getLogLevelName(Log.getDefaultLogLevel()));
    }

    public static void debug(String message, Object... args) {
        // Each public method must call getCallerClassName directly, as here. Calling it through an
        // extra helper would shift the frame by one and report Logger as the caller.
        final String classname = getCallerClassName();
        message = format(message, args);
        message = formatLogMessage(classname, message);
        Log.d(TAG, message);
    }

    public static void debug(Throwable t, String message, Object... args) {
        final String classname = getCallerClassName();
        message = format(message, args);
        message = formatLogMessage(classname, message);
        Log.d(TAG, message, t);
    }

    public static void info(String message, Object... args) {
        final String classname = getCallerClassName();
        message = format(message, args);
        message = formatLogMessage(classname, message);
        Log.i(TAG, message);
    }

    public static void info(Throwable t, String message, Object... args) {
        final String classname = getCallerClassName();
        message = format(message, args);
        message = formatLogMessage(classname, message);
        Log.i(TAG, message, t);
    }

    public static void warn(String message, Object... args) {

        final String classname = getCallerClassName();
        message = format(message, args);
        message = formatLogMessage(classname, message);
        Log.w(TAG, message);
        // With no throwable given, a new Exception carrying the formatted message is reported, so
        // the tracker still receives a stack trace from this call.
        reportToTracker(Constants.WARN, classname, message, new Exception(message));
    }

    public static void warn(Throwable t, String message, Object... args) {
        final String classname = getCallerClassName();
        message = format(message, args);
        message = formatLogMessage(classname, message);
        Log.w(TAG, message, t);
        reportToTracker(Constants.WARN, classname, message, t);
    }

    public static void error(String message, Object... args) {
        final String classname = getCallerClassName();
        message = format(message, args);
        message = formatLogMessage(classname, message);
        Log.e(TAG, message);
        reportToTracker(Constants.ERROR, classname, message, new Exception(message));
    }

    public static void error(Throwable t, String message, Object... args) {
        final String classname = getCallerClassName();
        message = format(message, args);
        message = formatLogMessage(classname, message);
        Log.e(TAG, message, t);
        reportToTracker(Constants.ERROR, classname, message, t);
    }

    /**
     * The tagged debug and info overloads still prefix the caller class; the tag only chooses the
     * androlog tag.
     */
    public static void debug(String tag, String message, Object... args) {
        final String classname = getCallerClassName();
        message = format(message, args);
        message = formatLogMessage(classname, message);
        Log.d(tag, message);
    }

    public static void debug(String tag, Throwable t, String message, Object... args) {
        final String classname = getCallerClassName();
        message = format(message, args);
        message = formatLogMessage(classname, message);
        Log.d(tag, message, t);
    }

    public static void info(String tag, String message, Object... args) {
        final String classname = getCallerClassName();
        message = format(message, args);
        message = formatLogMessage(classname, message);
        Log.i(tag, message);
    }

    public static void info(String tag, Throwable t, String message, Object... args) {
        final String classname = getCallerClassName();
        message = format(message, args);
        message = formatLogMessage(classname, message);
        Log.i(tag, message, t);
    }

    public static void warn(String tag, String message, Object... args) {
        // The tagged warn and error overloads skip the stack walk. The tag serves as both the
        // androlog tag and the bracketed prefix, and it is the origin passed to reportToTracker.
        message = format(message, args);
        message = formatLogMessage(tag, message);
        Log.w(tag, message);
        reportToTracker(Constants.WARN, tag, message, new Exception(message));
    }

    public static void warn(String tag, Throwable t, String message, Object... args) {
        message = format(message, args);
        message = formatLogMessage(tag, message);
        Log.w(tag, message, t);
        reportToTracker(Constants.WARN, tag, message, t);
    }

    public static void error(String tag, String message, Object... args) {
        message = format(message, args);
        message = formatLogMessage(tag, message);
        Log.e(tag, message);
        reportToTracker(Constants.ERROR, tag, message, new Exception(message));
    }

    public static void error(String tag, Throwable t, String message, Object... args) {
        message = format(message, args);
        message = formatLogMessage(tag, message);
        Log.e(tag, message, t);
        reportToTracker(Constants.ERROR, tag, message, t);
    }

    public static void fatal(String message, Object... args) {
        final String classname = getCallerClassName();
        message = format(message, args);
        message = formatLogMessage(classname, message);
        // fatal logs through Log.wtf and reports at the ASSERT level.
        Log.wtf(TAG, message);
        reportToTracker(Constants.ASSERT, classname, message, new Exception(message));
    }

    public static void fatal(Throwable t, String message, Object... args) {
        final String classname = getCallerClassName();
        String formatted = format(message, args);
        formatted = formatLogMessage(classname, formatted);
        Log.wtf(TAG, formatted, t);
        reportToTracker(Constants.ASSERT, classname, formatted, t);
    }

    private static void reportToTracker(int level, String tag, String message, Throwable e) {
    }

    // Stack depth 6 skips the logging frames and reaches the method that called the public log method.
    private static String getCallerClassName()
    {
        return getCallerClassName(6);
    }

    private static String getCallerClassName(final int level) {
        return getCallerInfo(level).className;
    }

    /**
     * Pairs the class and method of one stack frame.
     */
    private static class CallInfo {
        String className;
        String methodName;

        CallInfo(String className, String methodName) {
            this.className = className;
            this.methodName = methodName;
        }
    }


    private static CallInfo getCallerInfo(int level) {

        // level counts frames from the top of the current thread's stack; a level past its bottom
        // throws ArrayIndexOutOfBoundsException.
        StackTraceElement frame =  Thread.currentThread().getStackTrace()[level];
        return new CallInfo(frame.getClassName(), frame.getMethodName());
    }

    private static String formatLogMessage(String classname, String message) {
        // For example, class com.example.Foo and message done give [com.example.Foo] done.
        return String.format("[%s] %s", classname, message);
    }

    private static String format(String message, Object... args) {

        // With no args the message is returned as is, so a literal % needs no escaping. A format
        // that throws, e.g. %d given a String, also falls back to the raw message.
        try {
            if (args != null && args.length > 0)
                return String.format(message, args);
        } catch (Exception e) {
        }

        return message;

    }

    public static boolean isDevMode() {
        // Set only by init and never reset, so it stays false if init is never called.
        return mDevMode;
    }

    private static String getLogLevelName(int logLevel) {
        // Unrecognised levels, such as custom values passed to setLogLevel, map to UNKNOWN.
        switch (logLevel) {
            case Constants.VERBOSE:
                return "VERBOSE";
            case Constants.DEBUG:
                return "DEBUG";
            case Constants.INFO:
                return "INFO";
            case Constants.WARN:
                return "WARN";
            case Constants.ERROR:
                return "ERROR";
            case Constants.ASSERT:
                return "ASSERT";
            default:
                return "UNKNOWN";
        }
    }
}
