/*
 * Stand-in for the Wear watch-face library's Gles2WatchFaceService, which no registry here
 * serves: a plain Wear host built on Android's WallpaperService. It makes no GL context; the
 * renderer is whatever GLES20 the platform gives (under Robolectric, calls that draw nothing).
 */
package android.support.wearable.watchface;

import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class Gles2WatchFaceService extends WallpaperService {
    private static final long FRAME_MS = 16;

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WallpaperService.Engine {
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        private final Runnable mDrawFrame = new Runnable() {
            @Override
            public void run() {
                mDrawPending = false;
                onDraw();
            }
        };
        private volatile boolean mDrawPending;
        private volatile boolean mAmbient;
        private volatile boolean mVisible;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            onGlContextCreated();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            onGlSurfaceCreated(width, height);
        }

        public void onGlContextCreated() {
        }

        public void onGlSurfaceCreated(int width, int height) {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mAmbient = inAmbientMode;
        }

        public final boolean isInAmbientMode() {
            return mAmbient;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            mVisible = visible;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }

        public void onTimeTick() {
        }

        public void onDraw() {
        }

        /** Posts one onDraw on the main thread a frame later; safe from any thread. */
        public void invalidate() {
            if (!mDrawPending) {
                mDrawPending = true;
                mMainHandler.postDelayed(mDrawFrame, FRAME_MS);
            }
        }

        /** No system UI here to style. */
        public void setWatchFaceStyle(WatchFaceStyle style) {
        }
    }
}
