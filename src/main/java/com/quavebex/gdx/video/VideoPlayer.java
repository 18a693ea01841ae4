package com.quavebex.gdx.video;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.utils.Disposable;

import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Video player whose native or GL resources must be freed through dispose, as with any libGDX
 * Disposable.
 */
public interface VideoPlayer extends Disposable
{
    /**
     * Error codes share numbers with the MEDIA_INFO codes below, so MEDIA_ERROR_UNKNOWN and
     * MEDIA_INFO_UNKNOWN are both 1. A code only has meaning together with the callback that
     * delivered it.
     */
    int MEDIA_ERROR_UNKNOWN = 1;
    int MEDIA_ERROR_SERVER_DIED = 100;
    int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    /**
     * The negative codes from here on go in the extra argument of onError. The positive ones above
     * go in what.
     */
    int MEDIA_ERROR_TIMED_OUT = -110;
    int MEDIA_ERROR_IO = -1004;
    int MEDIA_ERROR_MALFORMED = -1007;
    int MEDIA_ERROR_UNSUPPORTED = -1010;

    /**
     * Informational codes, separate from the error codes above even where the numbers match.
     */
    int MEDIA_INFO_UNKNOWN = 1;
    int MEDIA_INFO_STARTED_AS_NEXT = 2;
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;
    int MEDIA_INFO_BAD_INTERLEAVING = 800;
    int MEDIA_INFO_NOT_SEEKABLE = 801;
    int MEDIA_INFO_METADATA_UPDATE = 802;

    /**
     * This is an info code, not an error code, although its name mentions an error.
     */
    int MEDIA_INFO_TIMED_TEXT_ERROR = 900;

    /**
     * Each set method takes one listener. A second call gives no guarantee that both listeners are
     * kept.
     */
    void setOnVideoSizeListener(VideoSizeListener l);

    interface VideoSizeListener
    {
        /**
         * Sizes are floats, unlike the int values from getVideoWidth and getVideoHeight.
         */
        void onVideoSize(float width, float height);
    }

    /**
     * Register a callback to be invoked when the end of a media source
     * has been reached during playback.
     *
     * @param l the callback that will be run
     */
    void setOnCompletionListener(OnCompletionListener l);

    /**
     * Interface definition for a callback to be invoked when playback of
     * a media source has completed.
     */
    interface OnCompletionListener
    {
        /**
         * Called when the end of a media source has been reached
         * during playback.
         *
         * @param mp the player that reached the end of the file
         */
        void onCompletion(VideoPlayer mp);
    }


    /**
     * Register a callback to be invoked when a sequence has been started.
     *
     * @param l the callback that will be run
     */
    void setOnSequenceStartedListener(OnSequenceStartedListener l);

    /**
     * newVideoState is the state the player holds once the sequence chosen by playSequence has
     * begun.
     */
    interface OnSequenceStartedListener
    {
        void onSequenceStarted(VideoPlayer mp, VideoState newVideoState);
    }



    /**
     * Register a callback to be invoked when a registered check point has been reached.
     *
     * @param l the callback that will be run
     */
    void setOnCheckPointReachedListener(OnCheckPointReachedListener l);

    /**
     * Fires for positions added through registerCheckPoint. currentVideoState is the state at the
     * moment the check point is reached.
     */
    interface OnCheckPointReachedListener
    {
        void onCheckPointReached(VideoPlayer mp, VideoState currentVideoState);
    }



    /**
     * Register a callback to be invoked when an error has happened
     * during an asynchronous operation.
     *
     * @param l the callback that will be run
     */
    void setOnErrorListener(OnErrorListener l);

    /**
     * Interface definition of a callback to be invoked when an error has happened.
     */
    interface OnErrorListener
    {
        /**
         * Called to indicate an error.
         *
         * @param mp      the player the error pertains to
         * @param what    the type of error that has occurred:
         *                {@link #MEDIA_ERROR_UNKNOWN}, {@link #MEDIA_ERROR_SERVER_DIED}
         * @param extra   an extra code, specific to the error. Typically
         *                implementation dependent.
         *                {@link #MEDIA_ERROR_IO},
         *                {@link #MEDIA_ERROR_MALFORMED},
         *                {@link #MEDIA_ERROR_UNSUPPORTED}, {@link #MEDIA_ERROR_TIMED_OUT}
         */
        void onError(VideoPlayer mp, int what, int extra, Throwable throwable);
    }



    /**
     * Register a callback to be invoked when the buffering state changes.
     *
     * @param l the callback that will be run
     */
    void setOnBufferingUpdateListener(OnBufferingUpdateListener l);

    /**
     * Interface definition of a callback to be invoked to report the buffering progress.
     */
    interface OnBufferingUpdateListener
    {
        /**
         * percent reports buffering progress. Its range is not fixed by this interface.
         */
        void onBufferingUpdate(VideoPlayer mp, int percent);
    }



    /**
     * Register a callback to be invoked when a seek operation has been
     * completed.
     *
     * @param l the callback that will be run
     */
    void setOnSeekCompleteListener(OnSeekCompleteListener l);

    /**
     * Interface definition of a callback to be invoked when a seek operation has been completed.
     */
    interface OnSeekCompleteListener
    {
        /**
         * Called to indicate the completion of a seek operation.
         *
         * @param mp the player that issued the seek operation
         */
        void onSeekComplete(VideoPlayer mp);
    }



    /**
     * Register a callback to be invoked when the media source is ready
     * for playback.
     *
     * @param l the callback that will be run
     */
    void setOnPreparedListener(OnPreparedListener l);

    /**
     * Interface definition for a callback to be invoked when the media
     * source is ready for playback.
     */
    interface OnPreparedListener
    {
        /**
         * Called when the media file is ready for playback.
         *
         * @param mp the player that is ready for playback
         */
        void onPrepared(VideoPlayer mp);
    }


    /**
     * Returns a long. The only unit stated here is milliseconds, for getDuration and seekTo.
     */
    long getCurrentPosition();

    /**
     * @return the volume
     */
    float getVolume();

    /**
     * Get the media duration in milliseconds
     *
     * @return the duration in milliseconds
     */
    long getDuration();

    /**
     * Gets the width of the video.
     *
     * @return the width of the video
     */
    int getVideoWidth();

    /**
     * Gets the height of the video.
     *
     * @return the height of the video
     */
    int getVideoHeight();


    /**
     * Return the video sar den.
     *
     * @return the SAR den
     */
    int getVideoSarDen();


    /**
     * Return the video sar num.
     *
     * @return the SAR num
     */
    int getVideoSarNum();


    /**
     * Plays the media of the given file.
     *
     * @param handle the FileHandle for the media to play.
     * @throws FileNotFoundException if the media file could not be found.
     * @see #prepareAsync()
     * @see #reset()
     */
    boolean play(FileHandle handle) throws FileNotFoundException;

    /**
     * Starts or resumes playback. If playback had previously been paused, playback will continue from where it was paused. If playback had been stopped, or never started before, playback will start at the beginning.
     *
     * @throws IllegalStateException in case using immediately after stop() was called before the player was prepared.
     */
    void start() throws IllegalStateException;

    /**
     * Stops playback.
     *
     * @throws IllegalStateException in case using immediately after stop() was called before the player was prepared.
     */
    void stop() throws IllegalStateException;

    /**
     * Pauses playback. Call start() to resume.
     *
     * @throws IllegalStateException in case using immediately after stop() was called before the player was prepared.
     */
    void pause() throws IllegalStateException;

    /**
     * Prepares resources for async playback.
     *
     * @throws IllegalStateException in case using immediately after stop() was called before the player was prepared.
     */
    void prepareAsync() throws IllegalStateException;

    /**
     * Seeks to specified time position. Must wait until OnSeekCompleteListener.onSeekComplete is notified.
     *
     * @param millis the offset in milliseconds from the start to seek to
     * @throws IllegalStateException in case using immediately after stop() was called before the player was prepared.
     * @see PlayerSeekEvent
     */
    void seekTo(long millis) throws IllegalStateException;

    /**
     * @return true if the media source is playing, false otherwise.
     */
    boolean isPlaying();

    /**
     * @return whether the current frame is buffered.
     */
    boolean isBuffered();

    /**
     * Sets the volume for this player.
     *
     * @param volume used on both left and right channel
     */
    void setVolume(float volume);


    /**
     * Sets the volume for this player.
     */
    void setVolume(float left, float right);

    /**
     * Releases the resources of the player.
     */
    void release();

    /**
     * Redeclared from Disposable next to release(). This interface does not say whether one calls
     * the other.
     */
    @Override
    void dispose();

    /**
     * Resets the player to its uninitialized state. After calling this method, you will have to initialize it again by setting the media file and calling prepareAsync().
     */
    void reset();

    /**
     * Resize the video surface of the player.
     *
     * @param viewWidth  view width
     * @param viewHeight view height
     */
    void resize(int viewWidth, int viewHeight);

    /**
     * Render the actual video frame onto the batch (call from batch.begin ...batch.end())
     *
     * @param batch the spritebatch.
     *
     * @return whether a frame was rendered
     */
    boolean render(Batch batch);

    /**
     * Specifies the audio stream type to use to play media content.
     *
     * @param streamType the audio stream type
     */
    void setAudioStreamType(int streamType);

    /**
     * Only has an effect while playing.
     */
    void setScreenOnWhilePlaying(boolean screenOnWhilePlaying);

    void setName(String name);

    String getName();

    /**
     * Controls whether the player keeps running when the application is in the background.
     */
    void setKeepInBackground(boolean keepInBackground);

    /**
     * The keys are sequence names, looked up by the name given to playSequence.
     */
    void setSequences(HashMap<String, LoopConfig> sequenceConfigurations);

    /**
     * Each started sequence is reported to OnSequenceStartedListener with its new VideoState.
     */
    void playSequence(String sequenceName);

    /**
     * The argument is a position in milliseconds, as in seekTo. Reaching it triggers
     * OnCheckPointReachedListener.
     */
    long registerCheckPoint(long millis);

    /**
     * Returns an int, not the long of getCurrentPosition, so it cannot exceed Integer.MAX_VALUE.
     */
    int getCurrentTimestamp();
}
