/*
 * Describes a looped section of frames: the inherited start frame plus a fixed end frame and an
 * interruptable flag, which the two-argument constructor sets to true.
 */
package com.quavebex.gdx.video;

public class LoopConfig extends Marker {

    private final long endFrame;
    private final boolean mIsInterruptable;

    public LoopConfig(long startFrame, long endFrame) {
        super(startFrame);
        this.endFrame = endFrame;
        this.mIsInterruptable = true;
    }

    public LoopConfig(long startFrame, long endFrame, boolean isInterruptable) {
        super(startFrame);
        this.endFrame = endFrame;
        this.mIsInterruptable = isInterruptable;
    }

    public long getEndFrame() {
        return endFrame;
    }
}
