/*
 * Serializable value object holding one VideoState, set once in the constructor and read back
 * through getVideoState; no null check is made.
 */
package com.quavebex.gdx.video;

import java.io.Serializable;

public class PlayerLoopDestinationReachedEvent implements Serializable
{
    private final VideoState videoState;

    public PlayerLoopDestinationReachedEvent(VideoState videoState)
    {
        this.videoState = videoState;
    }

    public VideoState getVideoState()
    {
        return videoState;
    }
}
