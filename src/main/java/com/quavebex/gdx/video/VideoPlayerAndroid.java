package com.quavebex.gdx.video;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;
import java.util.HashMap;

/**
 * Plays a video through android.media.MediaPlayer into a SurfaceTexture, whose external OES
 * texture render() draws centred on (x, y).
 * <p>
 * MediaPlayer calls back on the main thread; the callbacks are posted to the render thread, where
 * the listeners run. A sequence plays from its start frame; the check point at its end frame is
 * found by polling the position in render(), which pauses the video there.
 */
public class VideoPlayerAndroid implements VideoPlayer {

    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    private static final String VERTEX = "attribute vec4 a_position;\n"
            + "attribute vec4 a_color;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "uniform mat4 u_stMatrix;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_uv;\n"
            + "void main() {\n"
            + "    v_color = a_color;\n"
            // The batch's v runs top down; the SurfaceTexture matrix expects it bottom up.
            + "    v_uv = (u_stMatrix * vec4(a_texCoord0.x, 1.0 - a_texCoord0.y, 0.0, 1.0)).xy;\n"
            + "    gl_Position = u_projTrans * a_position;\n"
            + "}\n";

    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES u_texture;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_uv;\n"
            + "void main() {\n"
            + "    gl_FragColor = v_color * texture2D(u_texture, v_uv);\n"
            + "}\n";

    private final int x, y, fps;
    private final boolean testing;

    private MediaPlayer player;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private Texture texture;
    private ShaderProgram shader;
    private final float[] transform = new float[16];
    private final Matrix4 stMatrix = new Matrix4();
    private volatile boolean frameAvailable;

    private boolean prepared;
    private int width, height;
    private float leftVolume = 1f, rightVolume = 1f;
    private String name = "";

    private HashMap<String, LoopConfig> sequences = new HashMap<>();
    private String sequence;
    private long checkPoint = -1;
    private int pendingSeeks;
    private boolean startAfterSeek;

    private OnPreparedListener preparedListener;
    private VideoSizeListener videoSizeListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnSequenceStartedListener sequenceStartedListener;
    private OnCheckPointReachedListener checkPointReachedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    // Releases the video when the app is disposed.
    private final LifecycleListener lifecycle = new LifecycleListener() {
        @Override public void pause() { }
        @Override public void resume() { }

        @Override
        public void dispose() {
            VideoPlayerAndroid.this.dispose();
        }
    };

    /**
     * Called by VideoPlayerCreator through reflection.
     *
     * @param x   x of the video's centre, in world units
     * @param y   y of the video's centre, in world units
     * @param fps frame rate of the sequences' frame numbers
     */
    public VideoPlayerAndroid(Viewport viewport, int x, int y, int fps, boolean testing) {
        this.x = x;
        this.y = y;
        this.fps = fps > 0 ? fps : VideoUtils.FPS;
        this.testing = testing;
        Gdx.app.addLifecycleListener(lifecycle);
    }

    /**
     * Prepares the file synchronously; onPrepared reports it on a following frame. Internal files
     * are read from the APK's assets. Failures go to the error listener and return false. Call on
     * the render thread: it creates the GL texture.
     */
    @Override
    public boolean play(FileHandle file) {
        release();
        try {
            player = new MediaPlayer();
            final MediaPlayer mp = player;
            mp.setOnPreparedListener(p -> post(mp, this::onPrepared));
            mp.setOnVideoSizeChangedListener((p, w, h) -> post(mp, () -> setSize(w, h)));
            mp.setOnSeekCompleteListener(p -> post(mp, this::onSeekComplete));
            mp.setOnCompletionListener(p -> post(mp, this::onCompletion));
            mp.setOnErrorListener((p, what, extra) -> {
                post(mp, () -> error(what, extra, new IOException("MediaPlayer error " + what + ", " + extra)));
                return true;
            });
            setDataSource(mp, file);
            mp.setVolume(leftVolume, rightVolume);

            int handle = Gdx.gl.glGenTexture();
            texture = new Texture(GL_TEXTURE_EXTERNAL_OES, handle, new VideoTextureData()) { };
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            shader = new ShaderProgram(VERTEX, FRAGMENT);
            if (!shader.isCompiled()) Logger.error("%s shader error: %s", name, shader.getLog());

            surfaceTexture = new SurfaceTexture(handle);
            surfaceTexture.setOnFrameAvailableListener(st -> frameAvailable = true);
            surface = new Surface(surfaceTexture);
            mp.setSurface(surface);

            mp.prepare();
            log("play %s", file.path());
            return true;
        } catch (IOException | RuntimeException e) {
            release();
            error(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO, e);
            return false;
        }
    }

    private static void setDataSource(MediaPlayer mp, FileHandle file) throws IOException {
        if (file.type() == Files.FileType.Internal && file instanceof AndroidFileHandle) {
            AssetFileDescriptor afd = ((AndroidFileHandle) file).getAssetFileDescriptor();
            if (afd != null) {
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
                return;
            }
        }
        mp.setDataSource(file.file().getAbsolutePath());
    }

    // Runs the callback on the render thread, unless its player was released or replaced since.
    private void post(MediaPlayer mp, Runnable callback) {
        Gdx.app.postRunnable(() -> {
            if (player == mp) callback.run();
        });
    }

    private void onPrepared() {
        prepared = true;
        log("%s prepared", name);
        setSize(player.getVideoWidth(), player.getVideoHeight());
        if (preparedListener != null) preparedListener.onPrepared(this);
    }

    private void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (videoSizeListener != null) videoSizeListener.onVideoSize(width, height);
    }

    private void onSeekComplete() {
        // Only the last of several seeks counts: until then the position may still be the old one.
        if (pendingSeeks > 0 && --pendingSeeks > 0) return;
        log("%s seek complete at %d", name, player.getCurrentPosition());
        if (seekCompleteListener != null) seekCompleteListener.onSeekComplete(this);
        if (startAfterSeek) {
            startAfterSeek = false;
            player.start();
            log("%s sequence %s started", name, sequence);
            if (sequenceStartedListener != null) sequenceStartedListener.onSequenceStarted(this, new VideoState(name, sequence));
        }
    }

    private void onCompletion() {
        log("%s completed", name);
        // The file ended before the check point: the sequence is over all the same.
        if (sequence != null) reachCheckPoint();
        if (completionListener != null) completionListener.onCompletion(this);
    }

    private void error(int what, int extra, Throwable throwable) {
        Logger.error(throwable, "%s error %d, %d", name, what, extra);
        Gdx.app.postRunnable(() -> {
            if (errorListener != null) errorListener.onError(this, what, extra, throwable);
        });
    }

    private void reachCheckPoint() {
        String reached = sequence;
        sequence = null;
        if (player.isPlaying()) player.pause();
        log("%s check point %d reached at %d", name, checkPoint, player.getCurrentPosition());
        if (checkPointReachedListener != null) checkPointReachedListener.onCheckPointReached(this, new VideoState(name, reached));
    }

    /**
     * Seeks to the sequence's start frame and plays it once the seek completes; the check point
     * at its end frame pauses it. Unknown sequences go to the error listener.
     */
    @Override
    public void playSequence(String sequenceName) {
        LoopConfig config = sequences.get(sequenceName);
        if (config == null) {
            error(MEDIA_ERROR_UNKNOWN, 0, new IllegalArgumentException("Unknown sequence " + sequenceName));
            return;
        }
        if (player == null || !prepared) {
            Logger.error("%s is not prepared, sequence %s not played", name, sequenceName);
            return;
        }
        sequence = sequenceName;
        registerCheckPoint(VideoUtils.frameToMillisecond(config.getEndFrame(), fps));
        startAfterSeek = true;
        seekTo(VideoUtils.frameToMillisecond(config.getStartFrame(), fps));
    }

    @Override
    public long registerCheckPoint(long millis) {
        checkPoint = millis;
        return millis;
    }

    @Override
    public void seekTo(long millis) throws IllegalStateException {
        if (player == null) return;
        pendingSeeks++;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            player.seekTo(millis, MediaPlayer.SEEK_CLOSEST);
        } else {
            player.seekTo((int) millis);
        }
    }

    /**
     * Draws the latest frame centred on (x, y) with the external OES shader, and checks the
     * position against the check point. Call between batch.begin() and batch.end().
     */
    @Override
    public boolean render(Batch batch) {
        if (player == null || !prepared || batch == null) return false;

        if (sequence != null && pendingSeeks == 0 && player.isPlaying() && player.getCurrentPosition() >= checkPoint) {
            reachCheckPoint();
            // The listener may have released the player.
            if (player == null) return false;
        }
        if (frameAvailable) {
            frameAvailable = false;
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transform);
            stMatrix.set(transform);
        }

        ShaderProgram previous = batch.getShader();
        batch.setShader(shader);
        shader.setUniformMatrix("u_stMatrix", stMatrix);
        batch.draw(texture, x - width / 2f, y - height / 2f, width, height);
        batch.setShader(previous);
        return true;
    }

    @Override
    public void start() throws IllegalStateException {
        if (player != null && prepared) player.start();
    }

    @Override
    public void pause() throws IllegalStateException {
        if (isPlaying()) player.pause();
    }

    @Override
    public void stop() throws IllegalStateException {
        if (player == null) return;
        player.stop();
        prepared = false;
        sequence = null;
        startAfterSeek = false;
        pendingSeeks = 0;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (player != null) player.prepareAsync();
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public boolean isBuffered() {
        return prepared;
    }

    @Override
    public long getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public int getCurrentTimestamp() {
        return (int) getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    @Override
    public int getVideoWidth() {
        return width;
    }

    @Override
    public int getVideoHeight() {
        return height;
    }

    // MediaPlayer doesn't tell the aspect ratio of the pixels: taken as square.
    @Override
    public int getVideoSarNum() {
        return 1;
    }

    @Override
    public int getVideoSarDen() {
        return 1;
    }

    @Override
    public float getVolume() {
        return (leftVolume + rightVolume) / 2f;
    }

    @Override
    public void setVolume(float volume) {
        setVolume(volume, volume);
    }

    @Override
    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (player != null) player.setVolume(left, right);
    }

    @Override
    public void setAudioStreamType(int streamType) {
        if (player != null) player.setAudioStreamType(streamType);
    }

    // MediaPlayer ignores this for a Surface; the app's window keeps the screen on.
    @Override
    public void setScreenOnWhilePlaying(boolean screenOnWhilePlaying) {
    }

    // The batch's projection already maps the world to the screen.
    @Override
    public void resize(int viewWidth, int viewHeight) {
    }

    // The video is not paused in the background.
    @Override
    public void setKeepInBackground(boolean keepInBackground) {
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setSequences(HashMap<String, LoopConfig> sequences) {
        this.sequences = sequences != null ? sequences : new HashMap<>();
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    @Override
    public void setOnVideoSizeListener(VideoSizeListener l) {
        videoSizeListener = l;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        seekCompleteListener = l;
    }

    @Override
    public void setOnSequenceStartedListener(OnSequenceStartedListener l) {
        sequenceStartedListener = l;
    }

    @Override
    public void setOnCheckPointReachedListener(OnCheckPointReachedListener l) {
        checkPointReachedListener = l;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    // Local files don't buffer.
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
    }

    /**
     * Same as release(): play() sets the player up again.
     */
    @Override
    public void reset() {
        release();
    }

    /**
     * Frees the MediaPlayer and GL objects; play() can start over after it.
     */
    @Override
    public void release() {
        if (player != null) player.release();
        if (surface != null) surface.release();
        if (surfaceTexture != null) surfaceTexture.release();
        if (texture != null) texture.dispose();
        if (shader != null) shader.dispose();
        player = null;
        surface = null;
        surfaceTexture = null;
        texture = null;
        shader = null;
        prepared = false;
        frameAvailable = false;
        sequence = null;
        startAfterSeek = false;
        pendingSeeks = 0;
        width = height = 0;
    }

    /**
     * Releases everything; safe to call more than once. Call on the render thread.
     */
    @Override
    public void dispose() {
        Gdx.app.removeLifecycleListener(lifecycle);
        release();
    }

    private void log(String message, Object... args) {
        if (testing) Logger.info(message, args);
    }

    /**
     * Data of the external texture: the decoder fills it, so there is nothing to upload.
     */
    private class VideoTextureData implements TextureData {
        @Override public TextureDataType getType() { return TextureDataType.Custom; }
        @Override public boolean isPrepared() { return true; }
        @Override public void prepare() { }
        @Override public Pixmap consumePixmap() { return null; }
        @Override public boolean disposePixmap() { return false; }
        @Override public void consumeCustomData(int target) { }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public Pixmap.Format getFormat() { return Pixmap.Format.RGB888; }
        @Override public boolean useMipMaps() { return false; }
        @Override public boolean isManaged() { return false; }
    }
}
