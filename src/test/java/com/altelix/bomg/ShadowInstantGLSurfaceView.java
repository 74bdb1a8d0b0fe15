package com.altelix.bomg;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Test shadow: no GL thread. setRenderer keeps the renderer, queueEvent runs at once on the calling
 * thread, requestRender draws one frame. The static helpers play the surface and touch the screen
 * at GL coordinates.
 */
@Implements(GLSurfaceView.class)
public class ShadowInstantGLSurfaceView extends ShadowGLSurfaceView {

    public GLSurfaceView.Renderer renderer;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer r) {
        renderer = r;
    }

    /** Queued events and frames of one view run one at a time, as on its GL thread. */
    @Implementation
    protected synchronized void queueEvent(Runnable r) {
        r.run();
    }

    @Implementation
    protected synchronized void requestRender() {
        if (renderer != null) renderer.onDrawFrame(null);
    }

    /** onSurfaceCreated, onSurfaceChanged at the view's size, then the frames. */
    public static void drive(GLSurfaceView view, int frames) {
        ShadowInstantGLSurfaceView shadow = Shadow.extract(view);
        synchronized (shadow) {
            shadow.renderer.onSurfaceCreated(null, null);
            shadow.renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        }
        frames(view, frames);
    }

    public static void frames(GLSurfaceView view, int frames) {
        ShadowInstantGLSurfaceView shadow = Shadow.extract(view);
        for (int i = 0; i < frames; i++)
            synchronized (shadow) {
                shadow.renderer.onDrawFrame(null);
            }
    }

    /**
     * A press and release at GL coordinates: x is -1..1 across the width, y is -yRange..yRange up
     * the height.
     */
    public static void tap(GLSurfaceView view, float x, float y, float yRange) {
        float px = (x + 1) / 2 * view.getWidth();
        float py = (1 - y / yRange) / 2 * view.getHeight();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
    }
}
