/*
 * Converts between frame counts and milliseconds or microseconds, using 15 fps unless a rate is
 * given.
 */
package com.quavebex.gdx.video;

public class VideoUtils {

	public static final int FPS = 15;
	
	public static long frameToMicrosecond(long frame){
		return frameToMicrosecond(frame, FPS);
	}
	public static long microsecondToFrame(long microsecond){
		return microsecondToFrame(microsecond, FPS);
	}
	public static long microsecondToFrame(long microsecond, int fps){
		// Rounds to the nearest frame: 100000 µs at 15 fps gives 1.5, which rounds to 2.
		return Math.round(fps * microsecond / 1000000f);
	}
	/**
	 * By default use {@link #FPS} value
	 */
	public static long frameToMillisecond(long frame){
		return frameToMillisecond(frame, FPS);
	}
	public static long frameToMillisecond(long frame, int fps){
		// Truncates: frame 1 at 15 fps gives 66 ms.
		return frame * 1000 / fps;
	}
	public static long frameToMicrosecond(long frame, int fps){
		return (long)(frame * 1000000 / (float)fps);
	}
}
