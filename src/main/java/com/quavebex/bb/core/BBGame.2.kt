package com.quavebex.bb.core

/**
 * Top-level var, so any code in the program can reassign it.
 */
var screenChangeTime: Float = 0.6f
