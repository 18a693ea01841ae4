/*
 * Logs messages through the libGDX application logger under one fixed tag, each prefixed with the
 * name of the class that called the logger. Every public method first expands the printf-style
 * arguments, then finds the caller by reading the current thread's stack at a fixed depth, then
 * wraps both as "[class] message" before handing the text, and any throwable, to the matching
 * Gdx.app level.
 */
package com.quavebex.gdx.video;

import android.util.Log;

import com.badlogic.gdx.Gdx;

public class Logger {

    private static final String LOG_PROPERTIES = "bb-video";
    private static String TAG = LOG_PROPERTIES;

    public static void debug(String message, Object... args) {
        String log = formatLogMessage(getCallerClassName(), format(message, args));
        Gdx.app.debug(TAG, log);
    }

    public static void debug(Throwable e, String message, Object... args) {
        String log = formatLogMessage(getCallerClassName(), format(message, args));
        Gdx.app.debug(TAG, log, e);
    }

    public static void info(String message, Object... args) {
        String log = formatLogMessage(getCallerClassName(), format(message, args));
        Gdx.app.log(TAG, log);
    }

    public static void info(Throwable e, String message, Object... args) {
        String log = formatLogMessage(getCallerClassName(), format(message, args));
        Gdx.app.log(TAG, log, e);
    }

    public static void error(String message, Object... args) {
        String log = formatLogMessage(getCallerClassName(), format(message, args));
        Gdx.app.error(TAG, log);
    }

    public static void error(Throwable e, String message, Object... args) {
        String log = formatLogMessage(getCallerClassName(), format(message, args));
        Gdx.app.error(TAG, log, e);
    }

    // Stack depth of the class that called the public logging method.
    private static String getCallerClassName() {
        // This depth only fits while the call chain stays public method, then this method, then
        // getCallerClassName(int), then getCallerInfo; adding or removing a frame in that chain
        // reports the wrong class. A stack shorter than the index throws
        // ArrayIndexOutOfBoundsException.
        return getCallerClassName(6);
    }

    private static String getCallerClassName(int level) {
        return getCallerInfo(level).className;
    }

    private static CallInfo getCallerInfo(int level) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StackTraceElement element = stackTrace[level];
        return new CallInfo(element.getClassName(), element.getMethodName());
    }

    private static String formatLogMessage(String callerClass, String message) {
        // For example, a caller class com.quavebex.gdx.video.Foo and the message "ready" give
        // "[com.quavebex.gdx.video.Foo] ready", since getClassName returns the fully qualified
        // name.
        return String.format("[%s] %s", callerClass, message);
    }

    /**
     * With null or no arguments, the message is returned untouched, so "100%" logs as is. If
     * String.format throws, the raw pattern is logged instead: format("%d items", "x") yields "%d
     * items" rather than breaking the logging call.
     */
    private static String format(String message, Object... args) {
        try {
            if (args != null && args.length > 0) {
                return String.format(message, args);
            }
        } catch (Exception ignored) {}
        return message;
    }

    private static String getLogLevelName(int level) {
        switch (level) {
            case Log.VERBOSE: return "VERBOSE";
            case Log.DEBUG: return "DEBUG";
            case Log.INFO: return "INFO";
            case Log.WARN: return "WARN";
            case Log.ERROR: return "ERROR";
            case Log.ASSERT: return "ASSERT";
            default: return "UNKNOWN";
        }
    }

    private static class CallInfo {
        String className;
        String methodName;

        CallInfo(String className, String methodName) {
            this.className = className;
            this.methodName = methodName;
        }
    }
}
