/*
 * Hands out texture, buffer, framebuffer, renderbuffer, shader and program names from one shared
 * counter, which the resetter restarts at 1.
 */
package com.quavebex.host;

import android.opengl.GLES20;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Stand-in GPU for GLES20 (replaces Robolectric's ShadowGLES20, which lacks the IntBuffer
 * variants libGDX's AndroidGL20 calls): names count up, shaders compile, programs link,
 * glGetString describes ES 2.0. All other natives stay Robolectric's no-ops. */
@Implements(GLES20.class)
public class ShadowGLES20StandIn {
  private static final AtomicInteger next = new AtomicInteger(1);

  @Resetter public static void reset() { next.set(1); }

  private static void names(int n, int[] out, int o) { for (int i = 0; i < n; i++) out[o + i] = next.getAndIncrement(); }
  private static void names(int n, IntBuffer out) { for (int i = 0; i < n; i++) out.put(out.position() + i, next.getAndIncrement()); }

  @Implementation protected static void glGenTextures(int n, int[] t, int o) { names(n, t, o); }
  @Implementation protected static void glGenTextures(int n, IntBuffer t) { names(n, t); }
  @Implementation protected static void glGenBuffers(int n, int[] t, int o) { names(n, t, o); }
  @Implementation protected static void glGenBuffers(int n, IntBuffer t) { names(n, t); }
  @Implementation protected static void glGenFramebuffers(int n, int[] t, int o) { names(n, t, o); }
  @Implementation protected static void glGenFramebuffers(int n, IntBuffer t) { names(n, t); }
  @Implementation protected static void glGenRenderbuffers(int n, int[] t, int o) { names(n, t, o); }
  @Implementation protected static void glGenRenderbuffers(int n, IntBuffer t) { names(n, t); }
  @Implementation protected static int glCreateShader(int type) { return next.getAndIncrement(); }
  @Implementation protected static int glCreateProgram() { return next.getAndIncrement(); }

  /**
   * Compile status is GL_TRUE whatever the shader source, and other shader queries read 0, unlike
   * real GLES, which reports failures.
   */
  private static int shader(int p) { return p == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0; }
  // no active attributes/uniforms: libGDX then asks glGet*Location, whose no-op 0 is valid
  private static int program(int p) { return p == GLES20.GL_LINK_STATUS || p == GLES20.GL_VALIDATE_STATUS ? GLES20.GL_TRUE : 0; }
  @Implementation protected static void glGetShaderiv(int s, int p, int[] v, int o) { v[o] = shader(p); }
  @Implementation protected static void glGetShaderiv(int s, int p, IntBuffer v) { v.put(v.position(), shader(p)); }
  @Implementation protected static void glGetProgramiv(int s, int p, int[] v, int o) { v[o] = program(p); }
  @Implementation protected static void glGetProgramiv(int s, int p, IntBuffer v) { v.put(v.position(), program(p)); }
  @Implementation protected static String glGetShaderInfoLog(int s) { return ""; }
  @Implementation protected static String glGetProgramInfoLog(int p) { return ""; }

  private static int integer(int p) {
    switch (p) {
      case GLES20.GL_MAX_TEXTURE_SIZE: return 4096;
      case GLES20.GL_MAX_TEXTURE_IMAGE_UNITS: case GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS: case GLES20.GL_MAX_VERTEX_ATTRIBS: return 16;
      default: return 0;
    }
  }
  @Implementation protected static void glGetIntegerv(int p, int[] v, int o) { v[o] = integer(p); }
  @Implementation protected static void glGetIntegerv(int p, IntBuffer v) { v.put(v.position(), integer(p)); }
  @Implementation protected static String glGetString(int name) { return string(name); }
  /**
   * Framebuffers always read complete, unlike real GLES, which checks the attachments.
   */
  @Implementation protected static int glCheckFramebufferStatus(int target) { return GLES20.GL_FRAMEBUFFER_COMPLETE; }

  /** also answers the GL10 handed to the renderer */
  public static String string(int name) {
    switch (name) {
      case GLES20.GL_VERSION: return "OpenGL ES 2.0 (stand-in)";
      case GLES20.GL_VENDOR: return "stand-in";
      case GLES20.GL_RENDERER: return "Robolectric stand-in";
      case GLES20.GL_SHADING_LANGUAGE_VERSION: return "OpenGL ES GLSL ES 1.00";
      case GLES20.GL_EXTENSIONS: return "";
      default: return null;
    }
  }
}
