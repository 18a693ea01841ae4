/*
 * Holds one VideoState, fixed at construction, and returns it unchanged; the seekTo javadoc links
 * to this type.
 */
package com.quavebex.gdx.video;

import java.io.Serializable;

public class PlayerSeekEvent implements Serializable
{
    private final VideoState videoState;

    public PlayerSeekEvent(VideoState videoState)
    {
        this.videoState = videoState;
    }

    public VideoState getVideoState()
    {
        return videoState;
    }
}
