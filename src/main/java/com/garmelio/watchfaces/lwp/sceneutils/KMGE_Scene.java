package com.garmelio.watchfaces.lwp.sceneutils;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A scene drawn with OpenGL ES 2: cameras, layers of objects drawn in the order they were added,
 * textures and shader effects kept under ids, animations that move their objects, and the local
 * time of day. GL work waits until InitSurface; until then textures and effects only remember
 * what to load.
 */
public class KMGE_Scene {
    public interface TimeOfDayChangedListener {
        void onTimeOfDayChangedListenerEvent(int timeOfDayCode);
    }

    /** The frustum is 2 high at the near plane, so VIEW_HEIGHT (6) at the cameras' distance of 6. */
    private static final float NEAR = 2.f;
    private static final float FAR = 100.f;
    /** How far the view moves sideways from offset 0 to offset 1, in scene units. */
    private static final float OFFSET_SPAN = 2.f;

    private static class Animation {
        final KMAE_Actor actor;
        final boolean inAmbient;
        final ArrayList<KMGE_SceneObject> objects = new ArrayList<KMGE_SceneObject>();
        long last = SystemClock.elapsedRealtime();

        Animation(KMAE_Actor actor, boolean inAmbient) {
            this.actor = actor;
            this.inAmbient = inAmbient;
        }
    }

    private final Context mContext;
    private TimeOfDayChangedListener mListener;
    private final ArrayList<KMGE_Coordinate> mCameras = new ArrayList<KMGE_Coordinate>();
    private int mCurrentCamera;
    private final ArrayList<String> mLights = new ArrayList<String>();
    private final ArrayList<ArrayList<KMGE_SceneObject>> mLayers = new ArrayList<ArrayList<KMGE_SceneObject>>();
    private final ArrayList<KMGE_SceneObject> mObjects = new ArrayList<KMGE_SceneObject>();
    private final ArrayList<KMGE_Texture> mTextures = new ArrayList<KMGE_Texture>();
    private final ArrayList<KMGE_ShaderEffect> mEffects = new ArrayList<KMGE_ShaderEffect>();
    private final ArrayList<Animation> mAnimations = new ArrayList<Animation>();
    private final Map<KMGE_SceneObject, KMAE_Actor> mTouchListeners = new LinkedHashMap<KMGE_SceneObject, KMAE_Actor>();
    FloatBuffer mQuadVertices;
    FloatBuffer mQuadTexcoords;
    private boolean mSurfaceReady;
    private boolean mLandscape;
    private volatile boolean mAmbient;
    private volatile int mTimeOfDay = -1;
    private float mOffset = 0.5f;
    private final float[] mProjection = new float[16];
    private final float[] mView = new float[16];
    private final float[] mViewProjection = new float[16];
    private int mWidth;
    private int mHeight;

    public KMGE_Scene(Context context) {
        mContext = context;
        Matrix.setIdentityM(mProjection, 0);
    }

    public Context getContext() {
        return mContext;
    }

    public void setOnTimeOfDayChangedListener(TimeOfDayChangedListener listener) {
        mListener = listener;
    }

    public int addSceneCamera(String name, KMGE_Coordinate position) {
        mCameras.add(position);
        return mCameras.size() - 1;
    }

    public void setCurrentCameraID(int id) {
        mCurrentCamera = id;
        updateView();
    }

    /** The shaders take no light: a light is only a name. */
    public int addSceneLight(String name) {
        mLights.add(name);
        return mLights.size() - 1;
    }

    public int addSceneLayer(String name) {
        mLayers.add(new ArrayList<KMGE_SceneObject>());
        return mLayers.size() - 1;
    }

    /** options is not used. */
    public int addSceneTexture(String fileName, int resourceId, Object options) {
        mTextures.add(new KMGE_Texture(mContext, fileName, resourceId));
        return mTextures.size() - 1;
    }

    public KMGE_Texture getTexture(int id) {
        return mTextures.get(id);
    }

    public int addShaderEffect(Bundle withETC1, Bundle withoutETC1) {
        mEffects.add(new KMGE_ShaderEffect(withETC1, withoutETC1));
        return mEffects.size() - 1;
    }

    public KMGE_ShaderEffect getShaderEffect(int id) {
        return mEffects.get(id);
    }

    /** Builds the quad that every object draws: corners at -1 and 1, the image's top at y = 1. */
    public void InitScene() {
        mQuadVertices = buffer(new float[]{-1, 1, 0, -1, -1, 0, 1, 1, 0, 1, -1, 0});
        mQuadTexcoords = buffer(new float[]{0, 0, 0, 1, 1, 0, 1, 1});
    }

    private static FloatBuffer buffer(float[] values) {
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }

    public int addSceneObject(KMGE_SceneObject object, int layerId) {
        mLayers.get(layerId).add(object);
        mObjects.add(object);
        return mObjects.size() - 1;
    }

    public int addSceneAnimation(KMAE_Actor actor, String name, boolean touchable) {
        return addSceneAnimation(actor, name, touchable, false);
    }

    /**
     * touchable lets the actor hear touches on the objects it is registered for; inAmbient keeps
     * it running in ambient mode, where the others stand still.
     */
    public synchronized int addSceneAnimation(KMAE_Actor actor, String name, boolean touchable, boolean inAmbient) {
        actor.mTouchable = touchable;
        mAnimations.add(new Animation(actor, inAmbient));
        return mAnimations.size() - 1;
    }

    public synchronized void addObjectToAnimation(int objectId, int animationId) {
        mAnimations.get(animationId).objects.add(mObjects.get(objectId));
    }

    public synchronized void addOnTouchSceneObjectListener(int objectId, KMAE_Actor actor) {
        mTouchListeners.put(mObjects.get(objectId), actor);
    }

    /** The surface exists: GL work may start. The context stays the engine's for its life. */
    public void InitSurface() {
        mSurfaceReady = true;
        GLES20.glClearColor(0, 0, 0, 1.f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    public void LoadTextures() {
        for (KMGE_Texture texture : mTextures) {
            texture.LoadTexture();
        }
    }

    /** Puts the images read since into their GL textures, once the surface exists. */
    public void setTextures() {
        if (mSurfaceReady) {
            for (KMGE_Texture texture : mTextures) {
                texture.upload();
            }
        }
    }

    /** Compiles the effects given new sources, once the surface exists. */
    public void setShaders() {
        if (mSurfaceReady) {
            for (KMGE_ShaderEffect effect : mEffects) {
                effect.compile();
            }
        }
    }

    /** Landscape mode fits the view to the width rather than the height. */
    public void setLandscapeMode(boolean landscape) {
        mLandscape = landscape;
    }

    public synchronized void InitSceneView(int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glViewport(0, 0, width, height);
        float ratio = (float) width / height;
        if (mLandscape) {
            Matrix.frustumM(mProjection, 0, -1, 1, -1 / ratio, 1 / ratio, NEAR, FAR);
        } else {
            Matrix.frustumM(mProjection, 0, -ratio, ratio, -1, 1, NEAR, FAR);
        }
        updateView();
    }

    /** The horizontal scroll offset, from 0 to 1; 0.5 is the centre. */
    public synchronized void UpdateOffset(float offset) {
        mOffset = offset;
        updateView();
    }

    /** Nothing here shows the scene as a preview. */
    public boolean isPreviewMode() {
        return false;
    }

    private synchronized void updateView() {
        if (mCameras.isEmpty()) {
            return;
        }
        KMGE_Coordinate eye = mCameras.get(mCurrentCamera);
        float x = eye.x + (mOffset - 0.5f) * OFFSET_SPAN;
        Matrix.setLookAtM(mView, 0, x, eye.y, eye.z, x, eye.y, 0, 0, 1.f, 0);
        Matrix.multiplyMM(mViewProjection, 0, mProjection, 0, mView, 0);
    }

    /**
     * The time of day of an hour: 0 Night from 21:00 to 06:00, then three hours each of 1
     * Morning, 2 Day, 3 Afternoon, 4 Evening and 5 Dusk.
     */
    static int timeOfDay(int hour) {
        if (hour >= 21 || hour < 6) {
            return 0;
        }
        return 1 + (hour - 6) / 3;
    }

    /** Tells the listener the time of day when it changes, or always when force is true. */
    public void UpdateTime(boolean force) {
        int code = timeOfDay(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        if (force || code != mTimeOfDay) {
            mTimeOfDay = code;
            if (mListener != null) {
                mListener.onTimeOfDayChangedListenerEvent(code);
            }
        }
    }

    public int getCurrentTimeOfDay() {
        return mTimeOfDay;
    }

    /** Records the mode and tells the listener the current time of day, to restyle the scene. */
    public void onAmbientModeChanged(boolean ambient) {
        mAmbient = ambient;
        if (mListener != null) {
            mListener.onTimeOfDayChangedListenerEvent(mTimeOfDay);
        }
    }

    public boolean isAmbientMode() {
        return mAmbient;
    }

    /** Advances every animation by the time passed and moves its objects; no GL here. */
    public synchronized void UpdateAnimation() {
        long now = SystemClock.elapsedRealtime();
        for (Animation animation : mAnimations) {
            long passed = now - animation.last;
            animation.last = now;
            if (mAmbient && !animation.inAmbient) {
                continue;
            }
            animation.actor.update(passed);
            synchronized (animation.actor) {
                for (KMGE_SceneObject object : animation.objects) {
                    System.arraycopy(animation.actor.mState, 0, object.mAnimation, 0, 4);
                }
            }
        }
    }

    public synchronized void DrawScene() {
        if (!mSurfaceReady) {
            return;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        for (ArrayList<KMGE_SceneObject> layer : mLayers) {
            for (KMGE_SceneObject object : layer) {
                object.draw(this, mViewProjection);
            }
        }
    }

    /**
     * A touch at a surface point (pixels from the top left): every visible object registered for
     * touches that lies under it, on any copy, is handed to its touchable actor.
     */
    public synchronized void onTouch(float x, float y) {
        if (mWidth == 0 || mHeight == 0) {
            return;
        }
        float[] inverse = new float[16];
        if (!Matrix.invertM(inverse, 0, mViewProjection, 0)) {
            return;
        }
        float nx = 2.f * x / mWidth - 1.f;
        float ny = 1.f - 2.f * y / mHeight;
        float[] near = new float[4];
        float[] far = new float[4];
        Matrix.multiplyMV(near, 0, inverse, 0, new float[]{nx, ny, -1.f, 1.f}, 0);
        Matrix.multiplyMV(far, 0, inverse, 0, new float[]{nx, ny, 1.f, 1.f}, 0);
        for (int i = 0; i < 3; i++) {
            near[i] /= near[3];
            far[i] /= far[3];
        }
        // Where the ray from the eye meets the plane z = 0 that the objects lie in.
        float t = -near[2] / (far[2] - near[2]);
        float sceneX = near[0] + t * (far[0] - near[0]);
        float sceneY = near[1] + t * (far[1] - near[1]);
        for (Map.Entry<KMGE_SceneObject, KMAE_Actor> entry : mTouchListeners.entrySet()) {
            KMGE_SceneObject object = entry.getKey();
            if (entry.getValue().mTouchable && object.mVisible && object.contains(sceneX, sceneY)) {
                entry.getValue().touched(object);
            }
        }
    }
}
