/*
 * A serializable value holding one immutable start frame, which subclasses extend.
 */
package com.quavebex.gdx.video;

import java.io.Serializable;

public class Marker implements Serializable {

    private final long startFrame;

    public Marker(long startFrame) {
        this.startFrame = startFrame;
    }

    public long getStartFrame() {
        return startFrame;
    }
}
