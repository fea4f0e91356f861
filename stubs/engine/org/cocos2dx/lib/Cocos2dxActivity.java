/*
 * Stand-in for the cocos2d-x engine's activity, which is not part of this project: only the
 * members AppActivity uses. There is no GL thread and no renderer.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {

    protected FrameLayout mFrameLayout;

    /**
     * The game view, added by init().
     */
    public abstract Cocos2dxGLSurfaceView onCreateView();

    /**
     * Builds the frame layout, adds the game view and sets it as content. onCreate leaves the
     * content alone, so that the subclass may request window features first and call this later.
     */
    public void init() {
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.addView(onCreateView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mFrameLayout);
    }

    /**
     * Runs the work at once, on the caller's thread: there is no GL thread.
     */
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }

    public Context getContext() {
        return this;
    }
}
