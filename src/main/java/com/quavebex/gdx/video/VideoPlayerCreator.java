package com.quavebex.gdx.video;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Picks the video player of the platform: the Android one, loaded by name so shared code holds no
 * compile-time reference to it, or VideoPlayerStub elsewhere.
 */
public class VideoPlayerCreator {

    private static Class<? extends VideoPlayer> videoPlayerClass;

    /**
     * Returns the stub when no class was resolved, and null when the resolved class can't be built;
     * the error is logged.
     *
     * @param x       x of the video's centre, in world units
     * @param y       y of the video's centre, in world units
     * @param fps     frame rate of the sequences' frame numbers
     * @param testing whether the player logs its events
     */
    public static VideoPlayer createVideoPlayer(Viewport viewport, int x, int y, int fps, boolean testing) {
        initialize();
        if (videoPlayerClass == null) return new VideoPlayerStub();
        try {
            return videoPlayerClass.getConstructor(Viewport.class, int.class, int.class, int.class, boolean.class)
                    .newInstance(viewport, x, y, fps, testing);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.error(e, "VideoPlayer can't be created");
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void initialize() {
        // A failed lookup leaves the class null, so the next call tries again.
        if (videoPlayerClass != null) return;

        if (Gdx.app.getType() != Application.ApplicationType.Android) {
            Gdx.app.log("VideoPlayer", "Platform is not supported.");
            return;
        }
        try {
            videoPlayerClass = ClassReflection.forName("com.quavebex.gdx.video.VideoPlayerAndroid");
        } catch (ReflectionException e) {
            Logger.error(e, "VideoPlayer class not found");
        }
    }
}
