package com.quavebex.gdx.video;

public final class R {

    private R() { }
}
