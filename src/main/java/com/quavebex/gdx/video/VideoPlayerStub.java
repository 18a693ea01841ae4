/*
 * Implements VideoPlayer with no-op behaviour: every setter and control call has an empty body, so
 * listeners are not kept and no callback is raised from this class, while each query returns a
 * fixed value. Callers can hold and drive it like a real player without any file being read or any
 * frame drawn.
 */
package com.quavebex.gdx.video;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.Batch;

import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * A non functioning stub used in place of an actual video player.
 */
class VideoPlayerStub implements VideoPlayer{

	@Override
	public boolean play(FileHandle file) throws FileNotFoundException {
		// Reports success without touching the file, so callers proceed as if playback began even
		// though isPlaying still returns false.
		return true;
	}

	@Override
	public void setAudioStreamType(int streamType) {
	}
	
	@Override
	public long getCurrentPosition() {
		// Position and duration both stay 0, so progress computed from them does not advance.
		return 0;
	}

	@Override
	public long getDuration() {
		return 0;
	}

	@Override
	public int getVideoHeight() {
		return 0;
	}

	@Override
	public int getVideoWidth() {
		return 0;
	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	@Override
	public void pause() {

	}

	@Override
	public void prepareAsync() throws IllegalStateException {
	}

	@Override
	public void release() {
	}

	@Override
	public void reset() {
	}

	@Override
	public void seekTo(long msec) throws IllegalStateException {
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
	}

	@Override
	public void start() throws IllegalStateException {
	}

	@Override
	public void stop() {
	}

	@Override
	public void setOnVideoSizeListener(VideoSizeListener listener) {
	}

	@Override
	public int getVideoSarNum() {
		// Numerator and denominator of the sample aspect ratio are both 0.
		return 0;
	}

	@Override
	public int getVideoSarDen() {
		return 0;
	}

	@Override
	public boolean render(Batch batch){
		// Draws nothing into the batch and returns false.
		return false;
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
	}

	@Override
	public int getCurrentTimestamp() {
		return 0;
	}

	@Override
	public boolean isBuffered() {
		// Returns true so code that waits for buffering before continuing is not held up.
		return true;
	}

	@Override
	public float getVolume(){
		return 0f;
	}

	@Override
	public void setVolume(float volume) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public long registerCheckPoint(long milliseconds) {
		// Returns 0 and stores nothing, so a checkpoint registered here is never reported.
		return 0;
	}

	@Override
	public void setOnCheckPointReachedListener(OnCheckPointReachedListener listener) {
	}

	@Override
	public void setSequences(HashMap<String, LoopConfig> sequences) {
	}

	@Override
	public void playSequence(String name) {
	}

	@Override
	public void setOnSequenceStartedListener(OnSequenceStartedListener listener) {
	}

	@Override
	public String getName() {
		// The name passed to setName is not stored; this always returns an empty string.
		return "";
	}

	@Override
	public void setName(String name) {
	}

	@Override
	public void setKeepInBackground(boolean keep) {
	}
}
