package com.quavebex.host;

/** Reads the state that the SuperpoweredAudio stand-in (stubs/superpowered) keeps, for the tests. */
public final class SuperpoweredProbe {
    private SuperpoweredProbe() { }

    /** [output playing, channel count, channel 0 playing, channel 1 playing, ...], 1 for true. */
    public static native int[] state();
}
