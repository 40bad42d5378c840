/*
 * Stand-in for the Wear watch-face library's WatchFaceStyle, which no registry here serves. It
 * holds the style that a face asks of the Wear host; this project has no host to read it.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    public final int cardPeekMode;
    public final int backgroundVisibility;
    public final int statusBarGravity;
    public final int hotwordIndicatorGravity;
    public final boolean showSystemUiTime;

    WatchFaceStyle(Builder b) {
        cardPeekMode = b.mCardPeekMode;
        backgroundVisibility = b.mBackgroundVisibility;
        statusBarGravity = b.mStatusBarGravity;
        hotwordIndicatorGravity = b.mHotwordIndicatorGravity;
        showSystemUiTime = b.mShowSystemUiTime;
    }

    public static class Builder {
        private int mCardPeekMode;
        private int mBackgroundVisibility;
        private int mStatusBarGravity;
        private int mHotwordIndicatorGravity;
        private boolean mShowSystemUiTime = true;

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int mode) {
            mCardPeekMode = mode;
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            mBackgroundVisibility = visibility;
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            mStatusBarGravity = gravity;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            mHotwordIndicatorGravity = gravity;
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            mShowSystemUiTime = show;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
