package com.garmelio.watchfaces.lwp.sceneutils;

import java.util.ArrayList;

/**
 * An animation: a translation (x, y, z) and an angle in degrees that run through a list of steps
 * in order. The scene advances it by the time passed and moves the objects tied to it. Updates
 * come from the face's animation thread and touches from the main thread, so the state is
 * guarded by the actor's lock.
 */
public class KMAE_Actor {
    static final int STEP_NONE = 0;
    static final int STEP_XYZ = 1;
    static final int STEP_A = 2;
    static final int STEP_CUSTOM_A = 3;

    public interface onGetCustomStepA {
        float onGetCustomTranslateA();
    }

    public interface onChangeStepListener {
        void onChangeStep(KMAE_Actor sceneObject, int newStep);
    }

    public interface onAnimatedObjectTouchedListener {
        void onAnimatedObjectTouched(KMAE_Actor sceneObject, KMGE_SceneObject object);
    }

    private static class Step {
        final int type;
        final float[] from;
        final float[] to;
        final long duration;
        final onGetCustomStepA custom;

        Step(int type, float[] from, float[] to, long duration, onGetCustomStepA custom) {
            this.type = type;
            this.from = from;
            this.to = to;
            this.duration = duration;
            this.custom = custom;
        }
    }

    // x, y, z and the angle, read by the scene after each update.
    final float[] mState = new float[4];
    boolean mTouchable;

    private final ArrayList<Step> mSteps = new ArrayList<Step>();
    private int mStep;
    private boolean mStarted;
    private boolean mFinished;
    private boolean mRepeat;
    // Share of the running step done, for x, y, z (an angle step uses the first).
    private final float[] mProgress = new float[3];
    // Base speeds: the most units (or degrees) a second; 0 sets no limit.
    private final float[] mSpeedXYZ = new float[3];
    private float mSpeedA;
    private float mShareA = 1.f;
    private final float[] mKoefs = {1.f, 1.f, 1.f};
    private onChangeStepListener mStepListener;
    private onAnimatedObjectTouchedListener mTouchedListener;

    public KMAE_Actor(float x, float y, float z, float a) {
        mState[0] = x;
        mState[1] = y;
        mState[2] = z;
        mState[3] = a;
    }

    /** The most units a second along x, y and z; 0 leaves an axis unlimited. */
    public synchronized void SetSpeedXYZ(float x, float y, float z) {
        mSpeedXYZ[0] = x;
        mSpeedXYZ[1] = y;
        mSpeedXYZ[2] = z;
    }

    /**
     * Turning: each update a custom angle step closes this share of the way to its callback's
     * angle, and no angle moves more than degreesPerSecond (0 sets no limit).
     */
    public synchronized void SetSpeedAround(float share, float degreesPerSecond) {
        mShareA = share;
        mSpeedA = degreesPerSecond;
    }

    /** Multiplies the x, y and z rates until changed again. */
    public synchronized void setSpeedKoefs(float x, float y, float z) {
        mKoefs[0] = x;
        mKoefs[1] = y;
        mKoefs[2] = z;
    }

    /** Moves from one point to another over duration milliseconds. */
    public synchronized void SetStepXYZ(float fromX, float fromY, float fromZ, float toX, float toY, float toZ, long duration) {
        mSteps.add(new Step(STEP_XYZ, new float[]{fromX, fromY, fromZ}, new float[]{toX, toY, toZ}, duration, null));
    }

    /** Turns from one angle to another over duration milliseconds. */
    public synchronized void SetStepA(float fromA, float toA, long duration) {
        mSteps.add(new Step(STEP_A, new float[]{fromA}, new float[]{toA}, duration, null));
    }

    /** Takes the angle from the callback at each update; the step never ends by itself. */
    public synchronized void SetStepCustomA(onGetCustomStepA custom) {
        mSteps.add(new Step(STEP_CUSTOM_A, null, null, 0, custom));
    }

    /** Starts again from the first step after the last. */
    public synchronized void SetStepRepeat(boolean repeat) {
        mRepeat = repeat;
    }

    public synchronized void setOnStepChangeListener(onChangeStepListener listener) {
        mStepListener = listener;
    }

    public synchronized void setOnAnimatedObjectTouchedListener(onAnimatedObjectTouchedListener listener) {
        mTouchedListener = listener;
    }

    public synchronized int getCurrentStep() {
        return mStep;
    }

    public synchronized int getCurrentStepType() {
        return mSteps.isEmpty() ? STEP_NONE : mSteps.get(mStep).type;
    }

    /** Ends the given step at once, at its end point, if it is the running one. */
    public synchronized void GoToNextStep(int step) {
        if (step != mStep || mFinished || mSteps.isEmpty()) {
            return;
        }
        Step s = mSteps.get(mStep);
        if (s.type != STEP_CUSTOM_A) {
            finish(s);
        }
        nextStep();
    }

    synchronized void touched(KMGE_SceneObject object) {
        if (mTouchedListener != null) {
            mTouchedListener.onAnimatedObjectTouched(this, object);
        }
    }

    /** Advances the steps by the milliseconds passed; time left when a step ends goes on. */
    synchronized void update(long passed) {
        if (mSteps.isEmpty()) {
            return;
        }
        if (!mStarted) {
            begin(mSteps.get(mStep));
        }
        float time = passed;
        int emptySteps = 0;
        while (!mFinished) {
            Step s = mSteps.get(mStep);
            if (s.type == STEP_CUSTOM_A) {
                follow(s.custom.onGetCustomTranslateA(), time);
                return;
            }
            float used = advance(s, time);
            if (used < 0) {
                return;
            }
            time -= used;
            // Steps that take no time would loop for ever: one round of them is enough.
            emptySteps = used > 0 ? 0 : emptySteps + 1;
            if (emptySteps > mSteps.size()) {
                return;
            }
            nextStep();
        }
    }

    private void begin(Step s) {
        mStarted = true;
        mProgress[0] = mProgress[1] = mProgress[2] = 0;
        if (s.type == STEP_XYZ) {
            System.arraycopy(s.from, 0, mState, 0, 3);
        } else if (s.type == STEP_A) {
            mState[3] = s.from[0];
        }
    }

    private void finish(Step s) {
        if (s.type == STEP_XYZ) {
            System.arraycopy(s.to, 0, mState, 0, 3);
        } else {
            mState[3] = s.to[0];
        }
    }

    private void nextStep() {
        if (mStep + 1 < mSteps.size()) {
            mStep++;
        } else if (mRepeat) {
            mStep = 0;
        } else {
            mFinished = true;
            return;
        }
        begin(mSteps.get(mStep));
        if (mStepListener != null) {
            mStepListener.onChangeStep(this, mStep);
        }
    }

    /**
     * Moves the running step on by time ms. Returns the ms the step took to end, or -1 when it
     * is still running.
     */
    private float advance(Step s, float time) {
        if (s.duration <= 0) {
            finish(s);
            return 0;
        }
        boolean xyz = s.type == STEP_XYZ;
        int axes = xyz ? 3 : 1;
        float[] rates = new float[axes];
        float need = -1;
        for (int i = 0; i < axes; i++) {
            float distance = Math.abs(s.to[i] - s.from[i]);
            if (distance == 0) {
                continue;
            }
            float rate = distance / s.duration;
            float limit = (xyz ? mSpeedXYZ[i] : mSpeedA) / 1000.f;
            if (limit > 0) {
                rate = Math.min(rate, limit);
            }
            // The share of the step an ms.
            rates[i] = rate * (xyz ? mKoefs[i] : 1.f) / distance;
            need = Math.max(need, rates[i] > 0 ? (1 - mProgress[i]) / rates[i] : Float.POSITIVE_INFINITY);
        }
        if (need < 0) {
            // A step that moves nothing waits out its duration.
            rates[0] = 1.f / s.duration;
            need = (1 - mProgress[0]) * s.duration;
        }
        if (need <= time) {
            finish(s);
            return need;
        }
        for (int i = 0; i < axes; i++) {
            mProgress[i] = Math.min(1.f, mProgress[i] + rates[i] * time);
            mState[xyz ? i : 3] = s.from[i] + (s.to[i] - s.from[i]) * mProgress[i];
        }
        return -1;
    }

    private void follow(float target, float time) {
        float delta = (target - mState[3]) * mShareA;
        if (mSpeedA > 0) {
            float most = mSpeedA * time / 1000.f;
            delta = Math.max(-most, Math.min(most, delta));
        }
        mState[3] += delta;
    }
}
