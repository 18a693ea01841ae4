package com.quavebex.superpowered;

public final class R {
    private R() { }
}
