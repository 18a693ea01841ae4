/*
 * Gathers device facts: static checks for the vibration setting, emulator builds and root signs,
 * plus instance queries for screen size, CPU ABI, core count, CPU speed and app version. The
 * constructor reads /proc/cpuinfo and /proc/meminfo once into read-only maps that getCores
 * consults, so those values never refresh. The context-based methods read mContext, which the
 * constructor does not set, so it must be assigned before getScreenSize or the version methods
 * run. Values that cannot be determined come back as the sentinels below or as an empty string.
 */
package com.quavebex.bb.core.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class DeviceUtils {

    /**
     * Returned by getAppVersionCode when the package info cannot be read.
     */
    public static final int INDETERMINABLE_APP_VERSION = 0;
    /**
     * Returned by getCores and getCpuMaxSpeed when the value cannot be read or parsed.
     */
    public static final int INDETERMINABLE_CPU = -1;
    protected Context mContext;
    protected ActivityManager mActivityManager;

    public enum CompatibilityStatus {
        COMPATIBLE,
        INSUFFICIENT_MEMORY,
        UNSUPPORTED_CPU_ARCHITECTURE,
        INSUFFICIENT_CPU_CORES,
        INSUFFICIENT_CPU_SPEED,
        INSUFFICIENT_DISPLAY_HEIGHT,
        UNKNOWN_CPU_SPEED
    }

    /**
     * These names are used as map keys through name(). Keys are case-sensitive, so Processor and
     * processor match different cpuinfo entries.
     */
    public enum DeviceInfos {
        Processor,
        processor,
        MemTotal;
    }

    protected DeviceUtils() {
        Map<String, String> cpuInfo = new HashMap<String, String>();
        Map<String, String> memInfo = new HashMap<String, String>();

        // A failure is logged and keeps whatever was already read. If cpuinfo parsing throws, both
        // maps stay empty; if only meminfo fails, the cpu data survives.
        try {
            cpuInfo.putAll(getCpuInfoMap());
            memInfo.putAll(getMemoryInfoMap());
        } catch (Exception e) {
            Logger.error(e, "construct");
        }

        cpuInfoMap = Collections.unmodifiableMap(cpuInfo);
        memoryInfoMap = Collections.unmodifiableMap(memInfo);
    }

    private final Map<String, String> cpuInfoMap;
    private final Map<String, String> memoryInfoMap;

    /**
     * Vibrate mode gives true. Normal mode gives true only if the vibrate_when_ringing system
     * setting is 1. Silent mode or a missing AudioManager gives false.
     */
    public static boolean checkVibrationIsOn(Context context){
        AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        boolean isVibrationOn = false;
        if(audioManager != null) {
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    isVibrationOn = true;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    if (1 == Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing", 0)) {
                        isVibrationOn = true;
                    }
                    break;
            }
        }
        return isVibrationOn;
    }

    public static boolean isRunningOnEmulator() {
        // && binds tighter than ||, so the brand and device prefixes must both be generic for that
        // clause to match.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.toLowerCase().contains("genymotion")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * The checks short-circuit in order, so the process-spawning check runs only when the
     * build-tag and file checks find nothing.
     */
    public static boolean isDeviceRooted() {
       return checkRootMethod1()
				|| checkRootMethod2() 
				|| checkRootMethod3();
    }
    
    private static boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su" };
		for (String path : paths) {
			if (new File(path).exists())
				return true;
		}
		return false;
    }
    
    private static boolean checkRootMethod3() {
    	Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any output line from which means su is on the path. Any exception, including a
            // missing which binary, counts as not rooted, and the process is destroyed either way.
            if (in.readLine() != null) return true;
            else return false;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }
    
    private Map<String, String> getCpuInfoMap() throws Exception {

        Map<String, String> map = new HashMap<String, String>();
        InputStream is = null;

        try {
            // Run System Process
            Process proc = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            // Read the system information
            is = proc.getInputStream();
            List<String> lines = IOUtils.readLines(is);
            for (String line : lines) {
                // Lines are split on colons, and only lines giving exactly two non-empty parts are
                // kept, so a key with an empty value or a value holding another colon is dropped.
                // Repeated keys keep the last value, e.g. the final processor index.
                String[] values = StringUtils.split(line, ":");
                if (values != null && values.length == 2) {
                    map.put(values[0].trim(), values[1].trim());
                }
            }
       } finally {
            IOUtils.closeQuietly(is);
        }
        return map;
    }

    private Map<String, String> getMemoryInfoMap() throws Exception {

        Map<String, String> map = new HashMap<String, String>();
        InputStream is = null;

        try {

            // Run System Process
            Process proc = Runtime.getRuntime().exec("cat /proc/meminfo");
            // Read the system information
            is = proc.getInputStream();

            List<String> lines = IOUtils.readLines(is);
            for (String line : lines) {
                // Uses the same parsing as the cpuinfo map, e.g. a MemTotal line yields the key
                // MemTotal with the rest of the line, unit included, as its value.
                String[] values = StringUtils.split(line, ":");
                if (values != null && values.length == 2) {
                    map.put(values[0].trim(), values[1].trim());
                }
            }


        } finally {
            IOUtils.closeQuietly(is);
        }
        return map;
    }

    public boolean isInternetAvailable() {

        try {
            // Only a DNS failure (UnknownHostException) gives false; a successful lookup gives
            // true.
            InetAddress ipAddr = InetAddress.getByName("www.google.com");
            return !ipAddr.equals("");
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public int getScreenMinSize() {
        Point size = getScreenSize();
        return Math.min(size.x, size.y);
    }

    public Point getScreenSize() {
        WindowManager windowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // Before API 10 the deprecated Display size getters are used; later releases read
        // DisplayMetrics.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            Display display = windowManager.getDefaultDisplay();
            size.set(display.getWidth(), display.getHeight());
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);

            size.set(metrics.widthPixels, metrics.heightPixels);
        }
        return size;
    }

    public CpuABI getCpuAbi() {
        // Throws IllegalArgumentException for any ABI string that CpuABI lacks, such as x86_64.
        return CpuABI.byValue(Build.CPU_ABI);
    }

    public int getCores() {
        try {
            // cpuinfo lists one processor entry per core, numbered from 0, and the map keeps the
            // last one. So entries 0 to 3 leave 3, which gives 4 cores. A missing key or a
            // non-number gives INDETERMINABLE_CPU.
            int cpus = Integer.parseInt(cpuInfoMap.get(DeviceInfos.processor.name()));
            return cpus + 1;
        } catch (Exception e) {
            return INDETERMINABLE_CPU;
        }
    }

    public int getCpuMaxSpeed() {
        Process process = null;
        InputStream is = null;
        try {
            // Run System Process
            process = Runtime.getRuntime().exec("cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");

            // Read the system information
            is = process.getInputStream();
            String value = IOUtils.toString(is);

            // Non-digits such as the trailing newline are stripped before parsing, and the kHz
            // figure is divided by 1000, e.g. 1800000 becomes 1800 MHz.
            return Integer.parseInt(value.replaceAll("\\D+", "")) / 1000;

        } catch (Exception e) {
            Logger.debug(e, "getCpuMaxSpeed not supported");
        } finally {
            if (process != null) {
                process.destroy();
            }
            IOUtils.closeQuietly(is);
        }
        return INDETERMINABLE_CPU;
    }

    public String getAppVersion() {
        try {
            return mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure yields an empty string.
            return "";
        }
    }

    public int getAppVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return INDETERMINABLE_APP_VERSION;
        }
    }
}
