/*
 * Declares one callback, didScroll, for objects notified of scrolling.
 */
package com.quavebex.bb.core.stages

interface ScrollDelegate {
    fun didScroll()
}
