/*
 * Gives every EGL10/EGL11 call fixed results built from shared single objects; the only state is
 * the context last made current, which eglGetCurrentDisplay and eglGetCurrentSurface follow.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.*;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL (stubs/, a device), first on the test class path, so it replaces android-all's class.
 * Not a shadow: EGLContext/EGL10 live in "javax.", which Robolectric's sandbox never acquires,
 * so they load un-instrumented from android-all (a provided dependency) and their static
 * initializers build this class in that plain loader: the real one dies in native
 * _nativeClassInit (UnsatisfiedLinkError). One RGBA8888/depth-16 config; all calls succeed.
 */
public class EGLImpl implements EGL10, EGL11 {
  private static final EGLDisplay DISPLAY = new EGLDisplay() {};
  private static final EGLConfig CONFIG = new EGLConfig() {};
  private static final EGLSurface SURFACE = new EGLSurface() {};
  private static final EGLContext CONTEXT = new EGLContext() { @Override public GL getGL() { return null; } };
  private EGLContext current = EGL_NO_CONTEXT;

  /**
   * The attribute list is ignored, so one config comes back whatever is asked, whereas a real EGL
   * returns only configs that match it.
   */
  @Override public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] num) {
    if (configs != null && size > 0) configs[0] = CONFIG;
    if (num != null && num.length > 0) num[0] = 1;
    return true;
  }
  @Override public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] num) { return eglChooseConfig(d, null, configs, size, num); }
  @Override public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
    switch (attribute) {
      case EGL_RED_SIZE: case EGL_GREEN_SIZE: case EGL_BLUE_SIZE: case EGL_ALPHA_SIZE: value[0] = 8; break;
      case EGL_DEPTH_SIZE: value[0] = 16; break;
      case EGL_RENDERABLE_TYPE: value[0] = 4; break; // EGL_OPENGL_ES2_BIT
      default: value[0] = 0;
    }
    return true;
  }
  @Override public EGLDisplay eglGetDisplay(Object nativeDisplay) { return DISPLAY; }
  @Override public boolean eglInitialize(EGLDisplay d, int[] v) { if (v != null && v.length >= 2) { v[0] = 1; v[1] = 4; } return true; }
  @Override public boolean eglTerminate(EGLDisplay d) { return true; }
  @Override public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] a) { return CONTEXT; }
  @Override public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return true; }
  @Override public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return SURFACE; }
  @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return SURFACE; }
  @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return SURFACE; }
  @Override public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return true; }
  @Override public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { current = c; return true; }
  @Override public EGLContext eglGetCurrentContext() { return current; }
  @Override public EGLDisplay eglGetCurrentDisplay() { return current == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : DISPLAY; }
  @Override public EGLSurface eglGetCurrentSurface(int which) { return current == EGL_NO_CONTEXT ? EGL_NO_SURFACE : SURFACE; }
  @Override public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { v[0] = 0; return true; }
  @Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { v[0] = 0; return true; }
  @Override public String eglQueryString(EGLDisplay d, int name) { return name == EGL_VERSION ? "1.4 stand-in" : ""; }
  @Override public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return true; }
  @Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return true; }
  @Override public int eglGetError() { return EGL_SUCCESS; }
  @Override public boolean eglReleaseThread() { return true; }
  @Override public boolean eglWaitGL() { return true; }
  @Override public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
