package com.quavebex.host;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.utils.SnapshotArray;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Frame driver in place of GLSurfaceView's GL thread (which never gets a surface here).
 * setRenderer() starts no thread; ticks are posted on the main Looper every FRAME_MS, so
 * shadowOf(getMainLooper()).idleFor(...) renders frames on the test thread. Once the view is
 * attached and laid out: onSurfaceCreated + onSurfaceChanged (libGDX calls create() there),
 * then onDrawFrame per tick (postRunnable runnables, input events, render()).
 * queueEvent() runs at once: AndroidGraphics.pause() waits for it. A finishing activity's
 * pause would hang in AndroidGraphics.destroy() (waits, no time-out, for the GL thread):
 * see releaseDestroyWait().
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewDriver extends ShadowGLSurfaceView {
  public static final long FRAME_MS = 16;
  public static final EGLConfig EGL_CONFIG = new EGLConfig() {};
  public static final GL10 GL10_STAND_IN = (GL10) Proxy.newProxyInstance(
      GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, m, args) -> {
        if (m.getName().equals("glGetString")) return ShadowGLES20StandIn.string((Integer) args[0]);
        Class<?> r = m.getReturnType();
        if (r == boolean.class) return Boolean.FALSE;
        if (r == int.class) return 0;
        if (r == float.class) return 0f;
        return r == long.class ? (Object) 0L : null;
      });

  @RealObject private GLSurfaceView view;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private GLSurfaceView.Renderer renderer;
  private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
  private boolean paused, tickPosted, renderRequested, surfaceCreated;
  private int surfaceWidth = -1, surfaceHeight = -1, framesDrawn;
  private volatile boolean destroyReleased;

  @Implementation protected void setRenderer(GLSurfaceView.Renderer r) { renderer = r; postTick(0); }
  @Implementation protected int getRenderMode() { return renderMode; }
  @Implementation protected void setRenderMode(int mode) {
    renderMode = mode;
    if (mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) postTick(FRAME_MS);
  }
  @Implementation protected void requestRender() { renderRequested = true; postTick(FRAME_MS); }
  @Override @Implementation protected void onResume() { paused = false; postTick(FRAME_MS); }
  @Override @Implementation protected void onPause() {
    paused = true;
    if (destroyReleased) { destroyReleased = false; disposeAfterDestroy(); }
  }
  @Implementation protected void queueEvent(Runnable r) {
    r.run();
    if (view.getContext() instanceof Activity && ((Activity) view.getContext()).isFinishing()) releaseDestroyWait();
  }

  public int getFramesDrawn() { return framesDrawn; }
  /** draws one frame now, whatever the clock says (view must be attached and laid out) */
  public boolean drawFrameNow() { return tick(true); }

  private void postTick(long delayMs) {
    if (tickPosted || renderer == null) return;
    tickPosted = true;
    handler.postDelayed(() -> { tickPosted = false; tick(false); }, delayMs);
  }

  private boolean tick(boolean force) {
    boolean ready = renderer != null && !paused && view.isAttachedToWindow() && view.getWidth() > 0 && view.getHeight() > 0;
    boolean drawn = false;
    if (ready) {
      if (!surfaceCreated) { renderer.onSurfaceCreated(GL10_STAND_IN, EGL_CONFIG); surfaceCreated = true; }
      if (view.getWidth() != surfaceWidth || view.getHeight() != surfaceHeight) {
        surfaceWidth = view.getWidth();
        surfaceHeight = view.getHeight();
        renderer.onSurfaceChanged(GL10_STAND_IN, surfaceWidth, surfaceHeight);
      }
      if (force || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || renderRequested) {
        renderRequested = false;
        renderer.onDrawFrame(GL10_STAND_IN);
        framesDrawn++;
        drawn = true;
      }
    }
    if (!paused && (!ready || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)) postTick(FRAME_MS);
    return drawn;
  }

  /** A helper thread clears AndroidGraphics' "destroy" flag once the main thread waits on it;
   * onPause() (AndroidApplication.onPause calls it right after) then runs the dispose calls on
   * the main thread, as onDrawFrame would have on the GL thread. */
  private void releaseDestroyWait() {
    final Object graphics = renderer;
    Thread t = new Thread(() -> {
      try {
        Field destroy = field(graphics.getClass(), "destroy");
        Object synch = field(graphics.getClass(), "synch").get(graphics);
        for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; Thread.sleep(1)) {
          synchronized (synch) {
            if (destroy.getBoolean(graphics)) {
              destroy.setBoolean(graphics, false);
              destroyReleased = true;
              synch.notifyAll();
              return;
            }
          }
        }
      } catch (ReflectiveOperationException | InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }, "gl-destroy-release");
    t.setDaemon(true);
    t.start();
  }

  private void disposeAfterDestroy() {
    AndroidApplicationBase app;
    try {
      app = (AndroidApplicationBase) field(renderer.getClass(), "app").get(renderer);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    SnapshotArray<LifecycleListener> listeners = app.getLifecycleListeners();
    synchronized (listeners) {
      LifecycleListener[] items = listeners.begin();
      for (int i = 0, n = listeners.size; i < n; i++) items[i].dispose();
      listeners.end();
    }
    app.getApplicationListener().dispose();
  }

  private static Field field(Class<?> c, String name) throws NoSuchFieldException {
    for (; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // superclass next
      }
    }
    throw new NoSuchFieldException(name);
  }
}
