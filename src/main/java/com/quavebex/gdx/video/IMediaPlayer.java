package com.quavebex.gdx.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Player contract whose seekTo takes a frame number and which reports sequence starts and reached
 * check points through its own listeners, not the platform ones.
 */
public interface IMediaPlayer {

    interface OnSequenceStartedListener {
        /**
         * Callbacks get the player and the VideoState at that moment, so one listener can serve
         * several players.
         */
        void onSequenceStarted(IMediaPlayer mp, VideoState videoState);
    }

    interface OnCheckPointReachedListener {
        void onCheckPointReached(IMediaPlayer mp, VideoState videoState);
    }

    // Unspecified media player error.
    static final int MEDIA_ERROR_UNKNOWN = 1;

    // Media server died.
    static final int MEDIA_ERROR_SERVER_DIED = 100;

    // The video is streamed and its container is not valid for progressive playback.
    static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    // File or network related operation errors.
    static final int MEDIA_ERROR_IO = -1004;

    // Bitstream is not conforming to the related coding standard or file spec.
    static final int MEDIA_ERROR_MALFORMED = -1007;

    // Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.
    static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    // Some operation takes too long to complete.
    static final int MEDIA_ERROR_TIMED_OUT = -110;

    /**
     * Unspecified media player info.
     */
    static final int MEDIA_INFO_UNKNOWN = 1;

    /**
     * The player just pushed the very first video frame for rendering.
     */
    static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    /**
     * The video is too complex for the decoder: it can't decode frames fast
     * enough.
     */
    static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

    /**
     * Playback is temporarily paused internally in order to buffer more data.
     */
    static final int MEDIA_INFO_BUFFERING_START = 701;

    /**
     * Playback is resuming after filling buffers.
     */
    static final int MEDIA_INFO_BUFFERING_END = 702;

    /**
     * A new set of metadata is available.
     */
    static final int MEDIA_INFO_METADATA_UPDATE = 802;

    /**
     * The player was started as the next player of another player.
     */
    static final int MEDIA_INFO_STARTED_AS_NEXT = 2;

    /**
     * Cannot speed up a bad interleaving file due to missing seeking
     * information from this container.
     */
    static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

    /**
     * Media cannot jump to random access points due to the missing frame
     * information from this container.
     */
    static final int MEDIA_INFO_NOT_SEEKABLE = 801;

    /**
     * Subtitle track rendering has encountered an error.
     */
    static final int MEDIA_INFO_TIMED_TEXT_ERROR = 900;

    void setAudioStreamType(int streamType);

    /**
     * These callbacks use MediaPlayer's nested listener types, so implementations must call them
     * with the matching signatures.
     */
    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener);

    void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener seekCompleteListener);

    void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener);

    void setOnPreparedListener(MediaPlayer.OnPreparedListener preparedListener);

    /**
     * IllegalStateException is unchecked, so callers are never forced to catch it; it signals a
     * call the player's current state does not allow.
     */
    void prepareAsync() throws IllegalStateException;

    void setDisplay(SurfaceHolder sh);

    void setSurface(Surface surface);

    @Deprecated
    void setWakeMode(Context context, int mode);

    void setScreenOnWhilePlaying(boolean screenOnWhilePlaying);

    void pause() throws IllegalStateException;

    void start() throws IllegalStateException;

    void reset();

    void release();

    boolean isPlaying();

    int getVideoHeight();

    int getVideoWidth();

    void setDefaultFrameRate(int defaultFrameRate);

    int getDefaultFrameRate();

    long getDuration();

    long getCurrentPosition();

    int getVideoSarNum();

    int getVideoSarDen();

    /**
     * The argument is a frame number, the same unit as Marker and LoopConfig frames.
     */
    void seekTo(long frameNo) throws IllegalStateException;

    void setOnSequenceStartedListener(OnSequenceStartedListener onSequenceStartedListener);

    void setOnCheckPointReachedListener(OnCheckPointReachedListener onCheckPointReachedListener);

    /**
     * Check points registered here are what OnCheckPointReachedListener reports; the long result
     * is the implementation's handle or value for it.
     */
    long registerCheckPoint(long checkPointTime);

    void setVolume(float leftVolume, float rightVolume);

    void stop() throws IllegalStateException;

    /**
     * Sets whether the loaded video is kept in memory while the player is paused.
     * @param keepInMemory true to keep the loaded video in memory
     */
    void setKeepInBackground(boolean keepInMemory);
}
