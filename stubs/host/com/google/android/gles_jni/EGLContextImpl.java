package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/** Stand-in for the device's EGL (stubs/, a device) (see EGLImpl): EGL10's static init builds EGL_NO_CONTEXT = new
 * EGLContextImpl(0); android-all's creates a GLImpl, whose native class init fails. */
public class EGLContextImpl extends EGLContext {
  long mEGLContext;
  public EGLContextImpl(long ctx) { mEGLContext = ctx; }
  @Override public GL getGL() { return null; }
  @Override public boolean equals(Object o) { return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext; }
  @Override public int hashCode() { return Long.hashCode(mEGLContext); }
}
