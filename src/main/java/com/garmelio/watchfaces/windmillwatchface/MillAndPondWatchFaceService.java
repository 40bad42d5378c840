/*
 * Runs an OpenGL ES 2.0 watch face that draws a layered scene of sky, stars, moon, clouds, a
 * windmill with turning blades, land with a pond, and three clock hands, all held by one
 * KMGE_Scene. The engine's onCreate builds the whole scene once: it registers cameras, layers,
 * textures and shader pairs, creates the objects, then binds KMAE_Actor animations to them by ID.
 * GL resources are loaded later, in onGlSurfaceCreated. A background thread advances the
 * animations while the face is visible and the surface is ready, and onDraw refreshes the time and
 * draws. The scene's time-of-day callback swaps the sky image, shader programs and object
 * visibility for night, day and ambient mode.
 */
package com.garmelio.watchfaces.windmillwatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.watchface.Gles2WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.garmelio.watchfaces.lwp.KMErrors;
import com.garmelio.watchfaces.lwp.sceneutils.KMAE_Actor;
import com.garmelio.watchfaces.lwp.sceneutils.KMAE_Time;
import com.garmelio.watchfaces.lwp.sceneutils.KMGE_Coordinate;
import com.garmelio.watchfaces.lwp.sceneutils.KMGE_Scene;
import com.garmelio.watchfaces.lwp.sceneutils.KMGE_SceneDuplicatedObject;
import com.garmelio.watchfaces.lwp.sceneutils.KMGE_SceneObject;
import com.garmelio.watchfaces.lwp.sceneutils.KMGE_ShaderEffect;
import com.garmelio.watchfaces.lwp.sceneutils.KMGE_Texture;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the scene and all state it shares as fields of the outer service. The Engine, its update
 * thread and the anonymous actor callbacks therefore all read the same mMainScene, visibility
 * flag, surface flag and shader Bundles.
 */
public class MillAndPondWatchFaceService extends Gles2WatchFaceService {
    private static final String TAG = "OpenGLWatchFaceService";

    private static final float EYE_Z = -2.3f;

    private static final long FPS = 60; // This is the desired frame rate
    /**
     * Long integer division, so 1000 / 60 gives 16 ms rather than 16.67.
     */
    private static final long FRAME_PERIOD_MS = TimeUnit.SECONDS.toMillis(1) / FPS;

    /**
     * Filled in on each ambient-mode change from getApplication(), then used right away to send an
     * event.
     */
    private KMApplication kmA;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Returns +1 or -1 by dividing a value by its own magnitude. For example, uniform 0.2 gives
     * 0.3 / 0.3 = 1, and uniform 0.8 gives -0.3 / 0.3 = -1. It lets the star placement below
     * choose a random direction on each axis.
     */
    float randomSign() {
        float uniform = (float) Math.random();
        return ((0.5f - uniform) / Math.abs(0.5f - uniform));
    }

    /**
     * Set to 0.5 in onGlSurfaceCreated and passed to the scene's UpdateOffset.
     */
    public float xOffset;
    /**
     * Single-instance scene objects. onTimeOfDayChangedListenerEvent toggles their visibility, so
     * they must be created in onCreate before the scene can raise that callback.
     */
    private KMGE_SceneObject mSkyBackground, mLandPond, mClockSecHand, mClockMinHand, mClockHourHand, mMoon;
    /**
     * Objects that also take a list of coordinate Bundles through setDuplicationCoordsList. Each
     * list starts with a (0, 0) entry and may add offset copies, some flagged mirroredY.
     */
    private KMGE_SceneDuplicatedObject mStar1, mCloud1, mCloud2, mCloud3, mCloud4, mCloud5, mBigBlades, mMiniBlades, mWindMill;

    /**
     * IDs returned by addSceneCamera. All three cameras sit at (0, 0, 6). The first is current
     * after onCreate, and onGlSurfaceCreated switches to the portrait or landscape one depending
     * on xLargeMode.
     */
    private int mMainCameraID;
    private int mMainPortraitCameraID;
    private int mMainLandscapeCameraID;
    /**
     * Gate for the update thread. It is false while onGlSurfaceCreated loads textures and shaders,
     * so animation updates are skipped until the GL resources exist.
     */
    private boolean mSurfaceCreated;
    /**
     * Mirrors the last onVisibilityChanged value. The update thread and UpdateAnimation both check
     * it before touching the scene.
     */
    private boolean mVisible;
    private KMGE_Scene mMainScene;
    /**
     * Every shader Bundle holds a "vertexShader" and a "fragmentShader" string. They are always
     * passed in pairs: first the with-atlas (WETC1) variant, then the without-atlas (WoETC1) one.
     * The ambient, night and TOD2 sets are alternatives that the time-of-day callback swaps in.
     */
    private Bundle mWETC1_ambient, mWoETC1_ambient;
    private Bundle mWETC1_night, mWoETC1_night;
    private Bundle mWETC1, mWoETC1, mTOD2, mTOD2_night;
    private Bundle mWaterShader, mWaterShader_night;
    /**
     * Name-to-ID maps. mSkyTexturesIDs maps texture names to the IDs from addSceneTexture, and
     * mSceneShadersIDs maps effect names to the IDs from addShaderEffect. The callback looks IDs
     * up here to find the live texture or effect to change.
     */
    private Bundle mSkyTexturesIDs, mSceneShadersIDs;

    /**
     * Copies of the most recent touch event. They are overwritten on every event, whatever its
     * action.
     */
    public MotionEvent mMotionEvent;
    public float mEventX;
    public float mEventY;
    public int mEventAction;

    /**
     * When true, onGlSurfaceCreated picks the landscape camera and landscape mode. It starts as
     * false.
     */
    private boolean xLargeMode = false;

    /**
     * Chooses how the moon's angle is computed. When true the angle follows the clock; otherwise
     * it uses a fixed shift chosen by the scene's time-of-day code.
     */
    private boolean mPrefAutoTime;

    /**
     * The engine registers itself with the scene as the time-of-day listener in onCreate, so scene
     * changes land in onTimeOfDayChangedListenerEvent.
     */
    private class Engine extends Gles2WatchFaceService.Engine implements KMGE_Scene.TimeOfDayChangedListener {

        private static final long CYCLE_PERIOD_SECONDS = 5;
        private final int mNumCameraAngles = 300;

        /**
         * Called from the update thread. onDraw only requests another frame when not ambient, so
         * in ambient mode this invalidate, about every 1.1 s, is what makes the moving parts
         * redraw between time ticks.
         */
        protected void UpdateAnimation() {
            if(mVisible && mMainScene != null) {
                mMainScene.UpdateAnimation();
                if(isInAmbientMode()) {
                    invalidate();
                    KMErrors.LogInfo("UpdateAnimation:invalidate()");
                }
            }
        }

        /**
         * Only its time zone is touched. It is reset whenever the face becomes visible or the
         * time-zone broadcast arrives.
         */
        private Calendar mCalendar = Calendar.getInstance();
        /**
         * Tracks registration so that registering or unregistering twice is a no-op. Android
         * throws if a receiver that is not registered is unregistered.
         */
        private boolean mRegisteredTimeZoneReceiver;

        /**
         * Started once at the end of onCreate, and runs until onDestroy interrupts it. It sleeps
         * 30 ms between updates while interactive and 1100 ms in ambient mode. While hidden or
         * before the GL surface is ready it only sleeps 1000 ms and skips updates.
         */
        private Thread mUpdateAnimationThread = new Thread() {
        public void run() {
            // Loops until an interrupt lands during one of the sleeps. Each catch returns, which
            // ends the thread. An interrupt raised while UpdateAnimation runs keeps the flag set,
            // so the next sleep throws at once.
            for(;;) {
                if(mVisible && mSurfaceCreated) {
                    // Uses the scene's own ambient flag, set through
                    // mMainScene.onAmbientModeChanged, to choose the slower 1100 ms pace.
                    if(mMainScene != null && mMainScene.isAmbientMode()) {
                        try {
                            Thread.sleep(1100);
                        } catch (InterruptedException e) {
                            return;
                        }
                    } else {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // The update runs after the sleep, so the first update comes one full period
                    // after the face becomes visible and the surface is ready.
                    UpdateAnimation();
                } else {
                    // While hidden or before the surface exists, it only polls once a second, so
                    // the scene is not advanced.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    };

        /**
         * Builds the scene in a fixed order: cameras and light, layers, textures, shader effects,
         * InitScene, objects, animations, and finally the update thread. Textures and shaders are
         * only registered here by name and resource; they are loaded and applied later in
         * onGlSurfaceCreated.
         */
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(surfaceHolder);
            // Needed for onTouchEvent to receive taps, which speed up the clouds.
            setTouchEventsEnabled(true);

            // The system clock is hidden because the scene draws its own hands. The status bar and
            // hotword indicator are pinned to the top corners, and cards peek only a short way.
            setWatchFaceStyle(new WatchFaceStyle.Builder(MillAndPondWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setStatusBarGravity(Gravity.RIGHT | Gravity.TOP)
                    .setHotwordIndicatorGravity(Gravity.LEFT | Gravity.TOP)
                    .setShowSystemUiTime(false)
                    .build());


            mPrefAutoTime = true;

            // Created with the application context. The listener is attached before anything else,
            // so any time-of-day event the scene raises reaches this engine.
            mMainScene = new KMGE_Scene(getApplicationContext());
            mMainScene.setOnTimeOfDayChangedListener(this);
            // Three cameras share one position. Only the current camera ID changes between them.
            mMainCameraID = mMainScene.addSceneCamera("main_camera_0", new KMGE_Coordinate(0, 0, 6));
            mMainPortraitCameraID = mMainScene.addSceneCamera("main_camera", new KMGE_Coordinate(0, 0, 6));
            mMainLandscapeCameraID = mMainScene.addSceneCamera("main_landscape_camera", new KMGE_Coordinate(0, 0, 6));
            mMainScene.setCurrentCameraID(mMainCameraID);
            mMainScene.addSceneLight("main_light");

            // Layer IDs come back in this call order, from "sky" first to "top" last. Objects are
            // attached to these IDs later by addSceneObject.
            int skyLayerId = mMainScene.addSceneLayer("sky");
            int starsLayerId = mMainScene.addSceneLayer("stars");
            int sunmoonLayerId = mMainScene.addSceneLayer("sunmoon");
            int cloud1LayerId = mMainScene.addSceneLayer("cloud1");
            int cloud2LayerId = mMainScene.addSceneLayer("cloud2");
            int cloud3LayerId = mMainScene.addSceneLayer("cloud3");
            int cloud4LayerId = mMainScene.addSceneLayer("cloud4");
            int cloud5LayerId = mMainScene.addSceneLayer("cloud5");
            int windmillLayerId = mMainScene.addSceneLayer("windmill");
            int bladesLayerId = mMainScene.addSceneLayer("blades");
            int landPondLayerId = mMainScene.addSceneLayer("landpound");
            int topLayerId = mMainScene.addSceneLayer("top");

            // The "sky" entry is the slot whose image the time-of-day callback replaces with
            // night, morning, day or evening art. The other names are looked up by the objects'
            // defaultTexture keys.
            mSkyTexturesIDs = new Bundle();
            mSkyTexturesIDs.putInt("sky", mMainScene.addSceneTexture("day.pkm", R.drawable.day, null));
            mSkyTexturesIDs.putInt("landpound", mMainScene.addSceneTexture("landpound.pkm", R.drawable.landpound, null));
            mSkyTexturesIDs.putInt("mel", mMainScene.addSceneTexture("mel.pkm", R.drawable.mel, null));
            mSkyTexturesIDs.putInt("vint1", mMainScene.addSceneTexture("vint1.pkm", R.drawable.vint1, null));
            mSkyTexturesIDs.putInt("vint2", mMainScene.addSceneTexture("vint2.pkm", R.drawable.vint2, null));

            Bundle consoleTexturesIDs = new Bundle();
            consoleTexturesIDs.putInt("whitedot", mMainScene.addSceneTexture("whitedot.pkm", R.drawable.whitedot, null));

            // Texture names shared by the moon, stars and clouds, which are built with this
            // Bundle.
            Bundle sunTexturesIDs = new Bundle();
            sunTexturesIDs.putInt("cloud", mMainScene.addSceneTexture("cloud.pkm", R.drawable.cloud, null));
            sunTexturesIDs.putInt("moon", mMainScene.addSceneTexture("moon.pkm", R.drawable.moon, null));
            sunTexturesIDs.putInt("moon", mMainScene.addSceneTexture("moon.pkm", R.drawable.moon, null));
            sunTexturesIDs.putInt("lightstar", mMainScene.addSceneTexture("lightstar.pkm", R.drawable.lightstar, null));

            // Hand textures. Each key must equal the defaultTexture string of the hand object
            // built with this Bundle.
            Bundle watchTexturesIDs = new Bundle();
            watchTexturesIDs.putInt("clock_analog_sku_00001_4_hour", mMainScene.addSceneTexture("clock_analog_sku_00001_4_hour.pkm", R.drawable.clock_analog_sku_00001_4_hour, null));
            watchTexturesIDs.putInt("clock_analog_sku_00001_4_min", mMainScene.addSceneTexture("clock_analog_sku_00001_4_min.pkm", R.drawable.clock_analog_sku_00001_4_min, null));
            watchTexturesIDs.putInt("arrow_sec", mMainScene.addSceneTexture("arrow_sec.pkm", R.drawable.arrow_sec, null));

            // Atlas vertex shader. The texture's V range is split in half: colour comes from 0 to
            // 0.5 and alpha from 0.5 to 1. For example, a_texcoord (0.3, 1.0) yields v_texcoord
            // (0.3, 0.5) and v_texcoordAlpha (0.3, 1.0).
            final String defaultVertexShader_w_atlas = "uniform mat4 u_modelViewProjectionMatrix;"
                    + "attribute vec3 a_vertex;"
                    + "attribute vec2 a_texcoord;"
                    + "varying vec3 v_vertex;"
                    + "varying vec2 v_texcoord;"
                    + "varying vec2 v_texcoordAlpha;"
                    + "void main() {"
                    + "v_vertex=a_vertex;"
                    + "v_texcoord=a_texcoord * vec2(1.0, 0.5);"
                    + "v_texcoordAlpha=v_texcoord + vec2(0.0, 0.5);"
                    + "gl_Position = u_modelViewProjectionMatrix * vec4(a_vertex,1.0);"
                    + "}";

            // Plain vertex shader. Texture coordinates pass through unchanged, for textures with
            // their own alpha.
            final String defaultVertexShader_wo_atlas = "uniform mat4 u_modelViewProjectionMatrix;"
                    + "attribute vec3 a_vertex;"
                    + "attribute vec2 a_texcoord;"
                    + "varying vec3 v_vertex;"
                    + "varying vec2 v_texcoord;"
                    + "void main() {"
                    + "v_vertex=a_vertex;"
                    + "v_texcoord=a_texcoord;"
                    + "gl_Position = u_modelViewProjectionMatrix * vec4(a_vertex,1.0);"
                    + "}";

            // Outputs the sampled texel as it is, alpha included.
            final String defaultFragmentShader_wo_atlas = "precision mediump float;"
                    + "uniform sampler2D u_texture; \n"
                    + "varying vec3 v_vertex;"
                    + "varying vec2 v_texcoord;"
                    + "void main() {"
                    + "vec4 one=texture2D(u_texture, v_texcoord);"
                    + "gl_FragColor = one;"
                    + "}";

            // Night variant. It multiplies RGB by 0.5 and keeps alpha, so (0.8, 0.6, 0.4, 1.0)
            // becomes (0.4, 0.3, 0.2, 1.0).
            final String defaultFragmentShaderNight_wo_atlas = "precision mediump float;"
                    + "uniform sampler2D u_texture; \n"
                    + "varying vec3 v_vertex;"
                    + "varying vec2 v_texcoord;"
                    + "void main() {"
                    + "vec4 one=texture2D(u_texture, v_texcoord);"
                    + "vec4 two=vec4(0.5, 0.5, 0.5, 1.0);"
                    + "gl_FragColor = one * two;"
                    + "}";

            // Takes RGB from the colour half and replaces alpha with the red channel of the
            // matching texel in the alpha half.
            final String defaultFragmentShader_w_atlas = "precision mediump float;"
                    + "uniform sampler2D u_texture; \n"
                    + "varying vec3 v_vertex;"
                    + "varying vec2 v_texcoord;"
                    + "varying vec2 v_texcoordAlpha;"
                    + "void main() {"
                    + "vec4 one=texture2D(u_texture, v_texcoord);"
                    + "one.a=texture2D(u_texture, v_texcoordAlpha).r;"
                    + "gl_FragColor = one;"
                    + "}";

            // Combines the atlas alpha lookup with the 0.5 night dimming. Alpha is multiplied by
            // 1.0, so it stays as read from the alpha half.
            final String defaultFragmentShaderNight_w_atlas = "precision mediump float;"
                    + "uniform sampler2D u_texture;"
                    + "varying vec3 v_vertex;"
                    + "varying vec2 v_texcoord;"
                    + "varying vec2 v_texcoordAlpha;"
                    + "void main() {"
                    + "vec4 one=texture2D(u_texture, v_texcoord);"
                    + "vec4 two=vec4(0.5, 0.5, 0.5, 1.0);"
                    + "one.a=texture2D(u_texture, v_texcoordAlpha).r;"
                    + "gl_FragColor = one * two;"
                    + "}";

            // Adds each channel's complement, so any sampled RGB in 0 to 1 sums to exactly 1.0,
            // which is white. Alpha becomes one.a + 1.0.
            final String defaultFragmentShaderAmbient_wo_atlas = "precision mediump float;"
                    + "uniform sampler2D u_texture; \n"
                    + "varying vec3 v_vertex;"
                    + "varying vec2 v_texcoord;"
                    + "void main() {"
                    + "vec4 one=texture2D(u_texture, v_texcoord);"
                    + "vec4 two=vec4(1 - one.r, 1 - one.g, 1 - one.b, 1.0);"
                    + "gl_FragColor = one + two;"
                    + "}";

            // Ambient atlas variant. It multiplies RGB by 7, so 0.1 becomes 0.7 and 0.2 becomes
            // 1.4, which a normalised colour buffer stores as full brightness. Alpha still comes
            // from the atlas half.
            final String defaultFragmentShaderAmbient_w_atlas = "precision mediump float;"
                    + "uniform sampler2D u_texture;"
                    + "varying vec3 v_vertex;"
                    + "varying vec2 v_texcoord;"
                    + "varying vec2 v_texcoordAlpha;"
                    + "void main() {"
                    + "vec4 one=texture2D(u_texture, v_texcoord);"
                    + "vec4 two=vec4(7, 7, 7, 1.0);"
                    + "one.a=texture2D(u_texture, v_texcoordAlpha).r;"
                    + "gl_FragColor = one * two;"
                    + "}";

            //////
            // Scene one shader effects
            //////
            mWETC1 = new Bundle();
            // Day pair. It is the starting program for the "defShaderETC1", "default",
            // "watchhands_default" and "moon" effects, and it is restored into them on day
            // changes.
            mWETC1.putString("vertexShader", defaultVertexShader_w_atlas);
            mWETC1.putString("fragmentShader", defaultFragmentShader_w_atlas);

            mWoETC1 = new Bundle();
            mWoETC1.putString("vertexShader", defaultVertexShader_wo_atlas);
            mWoETC1.putString("fragmentShader", defaultFragmentShader_wo_atlas);

            // Night pairs that the callback installs into the "default" effect when the
            // time-of-day code is 0.
            mWETC1_night = new Bundle();
            mWETC1_night.putString("vertexShader", defaultVertexShader_w_atlas);
            mWETC1_night.putString("fragmentShader", defaultFragmentShaderNight_w_atlas);

            mWoETC1_night = new Bundle();
            mWoETC1_night.putString("vertexShader", defaultVertexShader_wo_atlas);
            mWoETC1_night.putString("fragmentShader", defaultFragmentShaderNight_wo_atlas);

            // Installed only into "watchhands_default", and only while in ambient mode.
            mWETC1_ambient = new Bundle();
            mWETC1_ambient.putString("vertexShader", defaultVertexShader_w_atlas);
            mWETC1_ambient.putString("fragmentShader", defaultFragmentShaderAmbient_w_atlas);

            mWoETC1_ambient = new Bundle();
            mWoETC1_ambient.putString("vertexShader", defaultVertexShader_wo_atlas);
            mWoETC1_ambient.putString("fragmentShader", defaultFragmentShaderAmbient_wo_atlas);

            // The sky's pair uses the non-atlas shaders in both slots, because the sky texture
            // carries no alpha half.
            mTOD2 = new Bundle();
            mTOD2.putString("vertexShader", defaultVertexShader_wo_atlas);
            mTOD2.putString("fragmentShader", defaultFragmentShader_wo_atlas);

            mTOD2_night = new Bundle();
            mTOD2_night.putString("vertexShader", defaultVertexShader_wo_atlas);
            mTOD2_night.putString("fragmentShader", defaultFragmentShaderNight_wo_atlas);

            //Add shaders to scene
            mSceneShadersIDs = new Bundle();
            // Several effects start from the same pair but receive separate IDs. This lets the
            // callback swap "default", "watchhands_default" and "TOD2" independently while "moon"
            // and "defShaderETC1" keep the day pair.
            mSceneShadersIDs.putInt("defShaderETC1", mMainScene.addShaderEffect(mWETC1, mWoETC1));
            mSceneShadersIDs.putInt("default", mMainScene.addShaderEffect(mWETC1, mWoETC1));
            mSceneShadersIDs.putInt("watchhands_default", mMainScene.addShaderEffect(mWETC1, mWoETC1));
            mSceneShadersIDs.putInt("moon", mMainScene.addShaderEffect(mWETC1, mWoETC1));
            mSceneShadersIDs.putInt("TOD2", mMainScene.addShaderEffect(mTOD2, mTOD2));

            // Runs after all textures and shader effects are registered and before any object is
            // created from those Bundles.
            mMainScene.InitScene();

            //////
            // Scene 1
            //////
            Bundle objectParams = new Bundle();
            // Each object is described by a Bundle of named parameters. Keys left out, such as
            // initX on the sky or defaultShaderEffect on this hand, are not set at all.
            objectParams.putString("name", "ClockSecHand");
            objectParams.putFloat("sizeX", 0.5f);
            objectParams.putFloat("sizeY", 0.5f);
            objectParams.putFloat("initX", 0.0f);
            objectParams.putFloat("initY", 0.0f);
            objectParams.putString("defaultTexture", "arrow_sec");
            // defaultTexture and defaultShaderEffect are names that resolve through the two
            // Bundles passed here. A name missing from those Bundles has no ID to map to.
            mClockSecHand = new KMGE_SceneObject(mMainScene, mSceneShadersIDs, watchTexturesIDs, objectParams);

            objectParams = new Bundle();
            objectParams.putString("name", "ClockMinHand");
            objectParams.putFloat("sizeX", 0.5f);
            objectParams.putFloat("sizeY", 0.5f);
            objectParams.putFloat("initX", 0.0f);
            objectParams.putFloat("initY", 0.f);
            objectParams.putString("defaultShaderEffect", "watchhands_default");
            objectParams.putString("defaultTexture", "clock_analog_sku_00001_4_min");
            mClockMinHand = new KMGE_SceneObject(mMainScene, mSceneShadersIDs, watchTexturesIDs, objectParams);

            objectParams = new Bundle();
            objectParams.putString("name", "ClockHourHand");
            objectParams.putFloat("sizeX", 0.5f);
            objectParams.putFloat("sizeY", 0.5f);
            objectParams.putFloat("initX", 0.0f);
            objectParams.putFloat("initY", 0.f);
            objectParams.putString("defaultShaderEffect", "watchhands_default");
            objectParams.putString("defaultTexture", "clock_analog_sku_00001_4_hour");
            mClockHourHand = new KMGE_SceneObject(mMainScene, mSceneShadersIDs, watchTexturesIDs, objectParams);

            objectParams = new Bundle();
            objectParams.putString("name", "Sky");
            // 1.1 × 0.6667 is about 0.733 wide and 1.5 tall. The sky is drawn with the "TOD2"
            // effect, which the night switch dims.
            objectParams.putFloat("sizeX", 1.1f*0.666666666667f);
            objectParams.putFloat("sizeY", 1.5f);
            objectParams.putFloat("initY", 0.0f);
            objectParams.putString("defaultTexture", "sky");
            objectParams.putString("defaultShaderEffect", "TOD2");
            mSkyBackground = new KMGE_SceneObject(mMainScene, mSceneShadersIDs, mSkyTexturesIDs, objectParams);

            objectParams = new Bundle();
            objectParams.putString("name", "Land and Pond");
            objectParams.putFloat("sizeX", 0.8875f);
            objectParams.putFloat("sizeY", 0.8875f);
            // Set well below centre at -1.75. Without an initX it uses no explicit horizontal
            // position.
            objectParams.putFloat("initY", -1.75f);
            objectParams.putString("defaultTexture", "landpound");
            mLandPond = new KMGE_SceneObject(mMainScene, mSceneShadersIDs, mSkyTexturesIDs, objectParams);

            objectParams = new Bundle();
            objectParams.putString("name", "Moon");
            objectParams.putFloat("sizeX", 0.166666667f);
            objectParams.putFloat("sizeY", 0.166666667f);
            // The moon is the only object with a pivotY. Its actor returns a time-based angle each
            // frame.
            objectParams.putFloat("initY", 2.5f);
            objectParams.putFloat("pivotY", -2.f);
            objectParams.putString("defaultTexture", "moon");
            objectParams.putString("defaultShaderEffect", "moon");
            mMoon = new KMGE_SceneObject(mMainScene, mSceneShadersIDs, sunTexturesIDs, objectParams);

            objectParams = new Bundle();
            objectParams.putString("name", "Star 1");
            objectParams.putFloat("sizeX", 0.01875f);
            objectParams.putFloat("sizeY", 0.01875f);
            objectParams.putFloat("initX", 0.0f);
            objectParams.putFloat("initY", 1.0f);
            objectParams.putString("defaultTexture", "lightstar");
            objectParams.putString("defaultShaderEffect", "moon");
            // Stars share the "moon" effect, so they keep the day shader at night.
            mStar1 = new KMGE_SceneDuplicatedObject(mMainScene, mSceneShadersIDs, sunTexturesIDs, objectParams);
            // Builds 11 star positions: one at (0, 0), then 10 random ones. Each axis is 2 × (±1)
            // × [0, 1), which falls between -2 and 2. For example, sign -1 with 0.4 gives -0.8.
            // The field is re-randomised every time onCreate runs.
            ArrayList<Bundle> starCoordsList = new ArrayList<Bundle>();
            Bundle coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putFloat("y", 0.0f);
            starCoordsList.add(coord);
            for(int i = 0; i < 10; i++) {
                coord = new Bundle();
                coord.putFloat("x", 2.f * randomSign() * (float) Math.random());
                coord.putFloat("y", 2.f * randomSign() * (float) Math.random());
                starCoordsList.add(coord);
            }
            mStar1.setDuplicationCoordsList(starCoordsList);

            objectParams = new Bundle();
            objectParams.putString("name", "Cloud 1");
            objectParams.putFloat("sizeX", 0.125f);
            objectParams.putFloat("sizeY", 0.0625f);
            objectParams.putFloat("initX", 1.5f);
            objectParams.putFloat("initY", 1.5f);
            objectParams.putString("defaultTexture", "cloud");
            mCloud1 = new KMGE_SceneDuplicatedObject(mMainScene, mSceneShadersIDs, sunTexturesIDs, objectParams);
            // Two copies of the cloud. The second is shifted by -2 × initY (1.5 gives -3) and
            // flagged mirroredY. Clouds 2 to 5 follow the same rule: 1.7 → -3.4, 2.3 → -4.6, 2.5 →
            // -5, 2.7 → -5.4.
            ArrayList<Bundle> cloud1CoordsList = new ArrayList<Bundle>();
            coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putFloat("y", 0.0f);
            cloud1CoordsList.add(coord);
            coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putFloat("y", -3.f);
            coord.putBoolean("mirroredY", true);
            cloud1CoordsList.add(coord);
            mCloud1.setDuplicationCoordsList(cloud1CoordsList);

            objectParams = new Bundle();
            objectParams.putString("name", "Cloud 2");
            objectParams.putFloat("sizeX", 0.125f);
            objectParams.putFloat("sizeY", 0.0625f);
            objectParams.putFloat("initX", -2.f);
            objectParams.putFloat("initY", 1.7f);
            objectParams.putString("defaultTexture", "cloud");
            mCloud2 = new KMGE_SceneDuplicatedObject(mMainScene, mSceneShadersIDs, sunTexturesIDs, objectParams);
            ArrayList<Bundle> cloud2CoordsList = new ArrayList<Bundle>();
            coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putFloat("y", 0.0f);
            cloud2CoordsList.add(coord);
            coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putFloat("y", -3.4f);
            coord.putBoolean("mirroredY", true);
            cloud2CoordsList.add(coord);
            mCloud2.setDuplicationCoordsList(cloud2CoordsList);

            objectParams = new Bundle();
            objectParams.putString("name", "Cloud 3");
            objectParams.putFloat("sizeX", 0.0625f);
            objectParams.putFloat("sizeY", 0.03125f);
            objectParams.putFloat("initX", 0.f);
            objectParams.putFloat("initY", 2.3f);
            objectParams.putString("defaultTexture", "cloud");
            mCloud3 = new KMGE_SceneDuplicatedObject(mMainScene, mSceneShadersIDs, sunTexturesIDs, objectParams);
            ArrayList<Bundle> cloud3CoordsList = new ArrayList<Bundle>();
            coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putFloat("y", 0.0f);
            cloud3CoordsList.add(coord);
            coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putFloat("y", -4.6f);
            coord.putBoolean("mirroredY", true);
            cloud3CoordsList.add(coord);
            mCloud3.setDuplicationCoordsList(cloud3CoordsList);

            objectParams = new Bundle();
            objectParams.putString("name", "Cloud 4");
            objectParams.putFloat("sizeX", 0.0625f);
            objectParams.putFloat("sizeY", 0.03125f);
            objectParams.putFloat("initX", -1.f);
            objectParams.putFloat("initY", 2.5f);
            objectParams.putString("defaultTexture", "cloud");
            mCloud4 = new KMGE_SceneDuplicatedObject(mMainScene, mSceneShadersIDs, sunTexturesIDs, objectParams);
            ArrayList<Bundle> cloud4CoordsList = new ArrayList<Bundle>();
            coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putFloat("y", 0.0f);
            cloud4CoordsList.add(coord);
            coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putBoolean("mirroredY", true);
            coord.putFloat("y", -5.f);
            cloud4CoordsList.add(coord);
            mCloud4.setDuplicationCoordsList(cloud4CoordsList);

            objectParams = new Bundle();
            objectParams.putString("name", "Cloud 5");
            objectParams.putFloat("sizeX", 0.0625f);
            objectParams.putFloat("sizeY", 0.03125f);
            objectParams.putFloat("initX", 1.f);
            objectParams.putFloat("initY", 2.7f);
            objectParams.putString("defaultTexture", "cloud");
            mCloud5 = new KMGE_SceneDuplicatedObject(mMainScene, mSceneShadersIDs, sunTexturesIDs, objectParams);
            ArrayList<Bundle> cloud5CoordsList = new ArrayList<Bundle>();
            coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putFloat("y", 0.0f);
            cloud5CoordsList.add(coord);
            coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putFloat("y", -5.4f);
            coord.putBoolean("mirroredY", true);
            cloud5CoordsList.add(coord);
            mCloud5.setDuplicationCoordsList(cloud5CoordsList);

            objectParams = new Bundle();
            objectParams.putString("name", "Wind mill");
            objectParams.putFloat("sizeX", 0.591666667f);
            objectParams.putFloat("sizeY", 0.591666667f);
            objectParams.putFloat("initX", 0.16f);
            objectParams.putFloat("initY", 2.f);
            objectParams.putString("defaultTexture", "mel");
            mWindMill = new KMGE_SceneDuplicatedObject(mMainScene, mSceneShadersIDs, mSkyTexturesIDs, objectParams);
            // The windmill and its blades also get a mirrored second copy, at -5 and -5.8 below
            // their originals.
            ArrayList<Bundle> windMillCoordsList = new ArrayList<Bundle>();
            coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putFloat("y", 0.0f);
            windMillCoordsList.add(coord);
            coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putFloat("y", -5.f);
            coord.putBoolean("mirroredY", true);
            windMillCoordsList.add(coord);
            mWindMill.setDuplicationCoordsList(windMillCoordsList);

            objectParams = new Bundle();
            objectParams.putString("name", "Wind mill");
            objectParams.putFloat("sizeX", 0.375f);
            objectParams.putFloat("sizeY", 0.375f);
            objectParams.putFloat("initX", 0.15f);
            objectParams.putFloat("initY", 2.3f);
            objectParams.putString("defaultTexture", "vint2");
            // Uses the "vint2" texture from the sky Bundle. It is animated by bigBladesActor
            // through bigBladesObjectID.
            mBigBlades = new KMGE_SceneDuplicatedObject(mMainScene, mSceneShadersIDs, mSkyTexturesIDs, objectParams);
            ArrayList<Bundle> bigBladesCoordsList = new ArrayList<Bundle>();
            coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putFloat("y", 0.0f);
            bigBladesCoordsList.add(coord);
            coord = new Bundle();
            coord.putFloat("x", 0.0f);
            coord.putFloat("y", -5.8f);
            coord.putBoolean("mirroredY", true);
            bigBladesCoordsList.add(coord);
            mBigBlades.setDuplicationCoordsList(bigBladesCoordsList);

            // Places each object on its layer. IDs are kept only for the objects that later get an
            // animation: clouds 1 to 3, the blades, the moon and the three hands.
            mMainScene.addSceneObject(mSkyBackground, skyLayerId);
            mMainScene.addSceneObject(mWindMill, windmillLayerId);
            mMainScene.addSceneObject(mLandPond, landPondLayerId);
            int bigBladesObjectID = mMainScene.addSceneObject(mBigBlades, bladesLayerId);
            int moonObjectID = mMainScene.addSceneObject(mMoon, sunmoonLayerId);
            mMainScene.addSceneObject(mStar1, starsLayerId);
            int cloud1ObjectID = mMainScene.addSceneObject(mCloud1, cloud1LayerId);
            int cloud2ObjectID = mMainScene.addSceneObject(mCloud2, cloud2LayerId);
            int cloud3ObjectID = mMainScene.addSceneObject(mCloud3, cloud3LayerId);
            mMainScene.addSceneObject(mCloud4, cloud4LayerId);
            mMainScene.addSceneObject(mCloud5, cloud5LayerId);
            int clockSecHandID = mMainScene.addSceneObject(mClockSecHand, topLayerId);
            int clockMinHandID = mMainScene.addSceneObject(mClockMinHand, topLayerId);
            int clockHourHandID = mMainScene.addSceneObject(mClockHourHand, topLayerId);


            //Create clouds animation
            final KMAE_Actor cloud1Actor = new KMAE_Actor(0.0f, 0.f, 0.f, 0.f);
            cloud1Actor.SetSpeedXYZ(300, 0, 0);
            cloud1Actor.SetStepXYZ(0.f, 0.f, 0.f, 8.f , 0.f , 0.f, 10000);
            cloud1Actor.SetStepXYZ(8.f, 0.f, 0.f, -8.f , 0.f , 0.f, 20000);
            cloud1Actor.SetStepXYZ(-8.f, 0.f, 0.f, 0.f , 0.f , 0.f, 10000);
            cloud1Actor.SetStepRepeat(true);
            // Resets the speed factors to 1 at every step change, so a tap's boost lasts only
            // until the current step ends.
            cloud1Actor.setOnStepChangeListener(new KMAE_Actor.onChangeStepListener() {
                @Override
                public void onChangeStep(KMAE_Actor sceneObject, int newStep) {
                    sceneObject.setSpeedKoefs(1.0f, 1.0f, 1.0f);
                }
            });
            // Links touches on cloud 1's object to its actor, whose touched listener then runs.
            mMainScene.addOnTouchSceneObjectListener(cloud1ObjectID, cloud1Actor);
            cloud1Actor.setOnAnimatedObjectTouchedListener(new KMAE_Actor.onAnimatedObjectTouchedListener() {
                @Override
                public void onAnimatedObjectTouched(KMAE_Actor sceneObject, KMGE_SceneObject object) {
                    // A step whose type is 4 is first advanced with GoToNextStep before the boost
                    // is applied. Because that step change resets the factors, the boost is set
                    // afterwards.
                    if(sceneObject.getCurrentStepType() == 4) {
                        sceneObject.GoToNextStep(sceneObject.getCurrentStep());
                    }
                    // Speeds the actor up 35× on X and 15× on Y, until the next step change
                    // restores 1.
                    sceneObject.setSpeedKoefs(35.0f, 15.f, 1.f);
                }
            });
            int cloud1AnimationID = mMainScene.addSceneAnimation(cloud1Actor, "Cloud 1", true, true);

            final KMAE_Actor cloud2Actor = new KMAE_Actor(0.0f, 0.f, 0.f, 0.f);
            cloud2Actor.SetSpeedXYZ(300, 0, 0);
            cloud2Actor.SetStepXYZ(0.f, 0.f, 0.f, 8.f , 0.f , 0.f, 10000);
            cloud2Actor.SetStepXYZ(8.f, 0.f, 0.f, -8.f , 0.f , 0.f, 20000);
            cloud2Actor.SetStepXYZ(-8.f, 0.f, 0.f, 0.f , 0.f , 0.f, 10000);
            cloud2Actor.SetStepRepeat(true);
            cloud2Actor.setOnStepChangeListener(new KMAE_Actor.onChangeStepListener() {
                @Override
                public void onChangeStep(KMAE_Actor sceneObject, int newStep) {
                    sceneObject.setSpeedKoefs(1.0f, 1.0f, 1.0f);
                }
            });
            cloud2Actor.setOnAnimatedObjectTouchedListener(new KMAE_Actor.onAnimatedObjectTouchedListener() {
                @Override
                public void onAnimatedObjectTouched(KMAE_Actor sceneObject, KMGE_SceneObject object) {
                    if(sceneObject.getCurrentStepType() == 4) {
                        sceneObject.GoToNextStep(sceneObject.getCurrentStep());
                    }
                    sceneObject.setSpeedKoefs(35.0f, 15.f, 1.f);
                }
            });
            int cloud2AnimationID = mMainScene.addSceneAnimation(cloud2Actor, "Cloud 2", true, true);


            final KMAE_Actor cloud3Actor = new KMAE_Actor(0.0f, 0.f, 0.f, 0.f);
            cloud3Actor.SetSpeedXYZ(300, 0, 0);
            cloud3Actor.SetStepXYZ(0.f, 0.f, 0.f, 8.f , 0.f , 0.f, 10000);
            cloud3Actor.SetStepXYZ(8.f, 0.f, 0.f, -8.f , 0.f , 0.f, 20000);
            cloud3Actor.SetStepXYZ(-8.f, 0.f, 0.f, 0.f , 0.f , 0.f, 10000);
            cloud3Actor.SetStepRepeat(true);
            cloud3Actor.setOnStepChangeListener(new KMAE_Actor.onChangeStepListener() {
                @Override
                public void onChangeStep(KMAE_Actor sceneObject, int newStep) {
                    sceneObject.setSpeedKoefs(1.0f, 1.0f, 1.0f);
                }
            });
            cloud3Actor.setOnAnimatedObjectTouchedListener(new KMAE_Actor.onAnimatedObjectTouchedListener() {
                @Override
                public void onAnimatedObjectTouched(KMAE_Actor sceneObject, KMGE_SceneObject object) {
                    if(sceneObject.getCurrentStepType() == 4) {
                        sceneObject.GoToNextStep(sceneObject.getCurrentStep());
                    }
                    sceneObject.setSpeedKoefs(35.0f, 15.f, 1.f);
                }
            });
            int cloud3AnimationID = mMainScene.addSceneAnimation(cloud3Actor, "Cloud 3", true, true);

            //Create watchhands animation
            KMAE_Actor secHandActor = new KMAE_Actor(0.0f, 0.f, 0.f, 0.f);
            // The angle is computed fresh from the current seconds each time the actor asks for
            // it, so the hand follows the clock rather than accumulated steps. The sign is flipped
            // before it is returned.
            secHandActor.SetStepCustomA(new KMAE_Actor.onGetCustomStepA() {
                @Override
                public float onGetCustomTranslateA() {
                    return -KMAE_Time.getCurrentSecondsInDegrees(KMAE_Time.getCurrentSeconds());
                }
            });
            secHandActor.SetStepRepeat(true);
            int secHandAnimationID = mMainScene.addSceneAnimation(secHandActor, "sec hand animation", false);

            KMAE_Actor minHandActor = new KMAE_Actor(0.0f, 0.f, 0.f, 0.f);
            minHandActor.SetStepCustomA(new KMAE_Actor.onGetCustomStepA() {
                @Override
                public float onGetCustomTranslateA() {
                    return -KMAE_Time.getCurrentMinsInDegrees(KMAE_Time.getCurrentMins());
                }
            });
            minHandActor.SetStepRepeat(true);
            int minHandAnimationID = mMainScene.addSceneAnimation(minHandActor, "min hand animation", false, true);

            KMAE_Actor hourHandActor = new KMAE_Actor(0.0f, 0.f, 0.f, 0.f);
            hourHandActor.SetStepCustomA(new KMAE_Actor.onGetCustomStepA() {
                @Override
                public float onGetCustomTranslateA() {
                    // Uses both the hour and the minutes, so the hand moves between hour marks
                    // instead of jumping each hour.
                    return -KMAE_Time.getCurrentHoursInDegrees(KMAE_Time.GetCurrentHour(), KMAE_Time.getCurrentMins());
                }
            });
            hourHandActor.SetStepRepeat(true);

            int hourHandAnimationID = mMainScene.addSceneAnimation(hourHandActor, "hour hand animation", false, true);


            // With mPrefAutoTime, the hour is shifted so that 21:00 becomes 0: hours 21 to 24
            // subtract 21 and the rest add 3. The angle is -(elapsed seconds) / 32400 × 40, so 40
            // degrees pass every 9 hours. For example, 22:30 gives -5400 / 32400 × 40 ≈ -6.67, and
            // 05:00 gives 8 h, or -28800 / 32400 × 40 ≈ -35.6.
            final KMAE_Actor moonActor = new KMAE_Actor(0.0f, 0.f, 0.f, 20.f);
            moonActor.SetSpeedAround(0.1f, 600);
            moonActor.SetStepCustomA(new KMAE_Actor.onGetCustomStepA() {
                @Override
                public float onGetCustomTranslateA() {
                    float result = 0.f;

                    if(mPrefAutoTime) {
                        double LocalTimeNormal = KMAE_Time.GetCurrentHour();
                        if(LocalTimeNormal >= 21.f && LocalTimeNormal <= 24.f)
                            LocalTimeNormal -= 21.f;
                        else
                            LocalTimeNormal += 3.f;

                        float Time = (float)-(LocalTimeNormal * 3600.f + KMAE_Time.getCurrentMins() * 60.f + KMAE_Time.getCurrentSeconds());

                        result = (Time / (9.f * 3600.f)) * 40.f;
                    }
                    else {
                        float Time = 0;
                        // Manual mode uses a fixed shift. Night (code 0) gives -9000 / 32400 × 40
                        // ≈ -11.1, and every other code gives -43200 / 32400 × 40 ≈ -53.3.
                        switch(mMainScene.getCurrentTimeOfDay())
                        {
                            case 0: // "0" - "Night"
                                Time = -2.5f * 3600.f; // 2.5 hours Shift
                                break;
                            default:
                                Time = -12.f * 3600.f; // 12 hours Shift
                                break;
                        };
                        result = (Time / (9.f * 3600.f)) * 40.f;
                    }

                    return result;
                }
            });
            moonActor.SetStepRepeat(true);
            int moonAnimationID = mMainScene.addSceneAnimation(moonActor, "Moon animation", false, true);


            // One full 0 to 360 turn per step, repeated.
            KMAE_Actor bigBladesActor = new KMAE_Actor(0.0f, 0.f, 0.f, 0.f);
            bigBladesActor.SetSpeedAround(0.1f, 300);
            bigBladesActor.SetStepA(0, 360, 900);
            bigBladesActor.SetStepRepeat(true);
            int bigBladesAnimationID = mMainScene.addSceneAnimation(bigBladesActor, "Big blades animation", false);

            //////////////////
            mMainScene.addObjectToAnimation(cloud1ObjectID, cloud1AnimationID);
            mMainScene.addObjectToAnimation(cloud2ObjectID, cloud2AnimationID);
            mMainScene.addObjectToAnimation(cloud3ObjectID, cloud3AnimationID);
            mMainScene.addObjectToAnimation(bigBladesObjectID, bigBladesAnimationID);
            mMainScene.addObjectToAnimation(moonObjectID, moonAnimationID);
            mMainScene.addObjectToAnimation(clockSecHandID, secHandAnimationID);
            mMainScene.addObjectToAnimation(clockMinHandID, minHandAnimationID);
            mMainScene.addObjectToAnimation(clockHourHandID, hourHandAnimationID);
            //////////////////

            mUpdateAnimationThread.start();

            // The only call that passes true. onDraw passes false on every visible frame.
            mMainScene.UpdateTime(true);
        }

        @Override
        public void onDestroy() {
            // Interrupts the update thread before the engine is torn down. The thread exits at its
            // next sleep.
            mUpdateAnimationThread.interrupt();
            super.onDestroy();
        }

        @Override
        public void onGlContextCreated() {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onGlContextCreated");
            }
            super.onGlContextCreated();
        }

        @Override
        public void onGlSurfaceCreated(int width, int height) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onGlSurfaceCreated: " + width + " x " + height);
            }
            super.onGlSurfaceCreated(width, height);

            mSurfaceCreated = false;
            mMainScene.InitSurface();
            mMainScene.LoadTextures();
            mMainScene.setTextures();
            mMainScene.setShaders();
            mSurfaceCreated = true;

            // Picks the camera before InitSceneView, so the view is set up for the chosen camera
            // and mode.
            if(xLargeMode)
                mMainScene.setCurrentCameraID(mMainLandscapeCameraID);
            else
                mMainScene.setCurrentCameraID(mMainPortraitCameraID);

            mMainScene.setLandscapeMode(xLargeMode);
            mMainScene.InitSceneView(width, height);

            if(mMainScene.isPreviewMode())
            {
                xOffset = 0.5f;
            }

            xOffset = 0.5f;
            // The offset is applied after InitSceneView has received the surface's pixel size.
            mMainScene.UpdateOffset(xOffset);
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }
            super.onAmbientModeChanged(inAmbientMode);

            // The cast assumes the application object is a KMApplication. The event is sent on
            // every switch, entering or leaving ambient mode.
            kmA = (KMApplication) getApplication();
            kmA.connectToWearableEvents();
            kmA.sendEvent("wearable onAmbientModeChanged");

            // Passes the mode to the scene, which the update thread reads through isAmbientMode to
            // choose its sleep length. The invalidate redraws in the new mode.
            mMainScene.onAmbientModeChanged(inAmbientMode);
            invalidate();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onVisibilityChanged: " + visible);
            }
            super.onVisibilityChanged(visible);

            String payload = "{\"visible\":\"" + visible + "\"}";

            // Set before the receiver work, so the update thread stops or resumes updating as soon
            // as visibility changes.
            mVisible = visible;

            if (visible) {
                registerReceiver();

                // Update time zone in case it changed while we weren't visible.
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            } else {
                unregisterReceiver();
            }
        }

        /**
         * Registers the local time zone change receiver if it hasn't already been registered.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            // The flag is raised before registering, so it matches the call that follows.
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            MillAndPondWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        /**
         * Unregisters the local time zone change receiver if it hasn't already been unregistered.
         */
        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            MillAndPondWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        private final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Picks up the new default zone and redraws.
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Only ACTION_DOWN is forwarded to the scene, with raw pixel coordinates. Move and up
            // events only refresh the stored fields.
            super.onTouchEvent(event);
            mMotionEvent = event;
            mEventX = event.getX();
            mEventY = event.getY();
            mEventAction = event.getAction();
            if (mEventAction == MotionEvent.ACTION_DOWN) {
                mMainScene.onTouch(mEventX, mEventY);
            }
        }

        @Override
        public void onTimeTick() {
            // The framework calls this at least once a minute. In ambient mode it, together with
            // the update thread's invalidate, is what keeps redrawing.
            super.onTimeTick();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onTimeTick: ambient = " + isInAmbientMode());
            }
            invalidate();
        }

        @Override
        public void onDraw() {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onDraw");
            }
            super.onDraw();

            // The time is refreshed only while visible, but the scene is drawn on every call.
            if(isVisible()) {
                mMainScene.UpdateTime(false);
            }
            //Main scene
            mMainScene.DrawScene();

            // While interactive and visible, each frame requests the next one, which gives
            // continuous redraws. In ambient mode this chain stops.
            if (isVisible() && !isInAmbientMode()) {
                invalidate();
            }
        }

        /**
         * First hides the second hand, all clouds, land, sky, windmill and blades in ambient mode,
         * or shows them otherwise. Then it picks shaders for ambient, night or day, swaps the sky
         * image by code, and finally reapplies all textures and shaders.
         */
        @Override
        public void onTimeOfDayChangedListenerEvent(int timeOfDayCode) {
            KMErrors.LogError("TOD: " + timeOfDayCode);

            mClockSecHand.setVisible(!isInAmbientMode());
            mCloud1.setVisible(!isInAmbientMode());
            mCloud2.setVisible(!isInAmbientMode());
            mCloud3.setVisible(!isInAmbientMode());
            mCloud4.setVisible(!isInAmbientMode());
            mCloud5.setVisible(!isInAmbientMode());
            mLandPond.setVisible(!isInAmbientMode());
            mSkyBackground.setVisible(!isInAmbientMode());
            mWindMill.setVisible(!isInAmbientMode());
            mBigBlades.setVisible(!isInAmbientMode());


            // In ambient mode only the hand effect changes, to the bright ambient pair. The night
            // and day shader switch below is skipped, although the sky image is still swapped.
            if(isInAmbientMode()) {

                KMErrors.LogInfo(" isInAmbientMode watchhands_default");
                KMGE_ShaderEffect shaderEffect = mMainScene.getShaderEffect(mSceneShadersIDs.getInt("watchhands_default"));
                shaderEffect.setShader(mWETC1_ambient, mWoETC1_ambient);
                mMainScene.setShaders();


            }
            else {
                KMErrors.LogInfo(" !isInAmbientMode watchhands_default");
                KMGE_ShaderEffect shaderEffect = mMainScene.getShaderEffect(mSceneShadersIDs.getInt("watchhands_default"));
                // Leaving ambient mode restores the normal hand shaders before the night or day
                // choice.
                shaderEffect.setShader(mWETC1, mWoETC1);

                switch(timeOfDayCode) {
                    case 0: // "0" - "Night"
                    {
                        // Night hides clouds 1 to 3 even outside ambient mode and shows the stars
                        // and moon. It dims everything on "default" and the sky's "TOD2" effect
                        // with the 0.5 night shaders.
                        mCloud1.setVisible(false);
                        mCloud2.setVisible(false);
                        mCloud3.setVisible(false);
                        mStar1.setVisible(true);
                        mMoon.setVisible(true);
                        shaderEffect = mMainScene.getShaderEffect(mSceneShadersIDs.getInt("default"));
                        shaderEffect.setShader(mWETC1_night, mWoETC1_night);
                        shaderEffect = mMainScene.getShaderEffect(mSceneShadersIDs.getInt("default"));
                        shaderEffect.setShader(mWETC1_night, mWoETC1_night);
                        shaderEffect = mMainScene.getShaderEffect(mSceneShadersIDs.getInt("TOD2"));
                        shaderEffect.setShader(mTOD2_night, mTOD2_night);

                        break;
                    }
                    default:
                    {
                        // Any code other than 0 brings back clouds 1 to 3, hides the stars and
                        // restores the day shaders.
                        mCloud1.setVisible(true);
                        mCloud2.setVisible(true);
                        mCloud3.setVisible(true);
                        mStar1.setVisible(false);
                        shaderEffect = mMainScene.getShaderEffect(mSceneShadersIDs.getInt("default"));
                        shaderEffect.setShader(mWETC1, mWoETC1);
                        shaderEffect = mMainScene.getShaderEffect(mSceneShadersIDs.getInt("default"));
                        shaderEffect.setShader(mWETC1, mWoETC1);
                        shaderEffect = mMainScene.getShaderEffect(mSceneShadersIDs.getInt("TOD2"));
                        shaderEffect.setShader(mTOD2, mTOD2);
                    }
                }
            }

            switch(timeOfDayCode) {
                case 0: // "0" - "Night"
                {
                    // Reuses the same texture slot ID and reloads it with a new image, so the sky
                    // object keeps pointing at a valid texture. Code 3 repeats the day image and
                    // code 5 repeats the evening image. Any other code keeps the current image.
                    KMGE_Texture skyTexture = mMainScene.getTexture(mSkyTexturesIDs.getInt("sky"));
                    skyTexture.setTexture(mMainScene.getContext(), "night.pkm", R.drawable.night, null);
                    skyTexture.LoadTexture();
                    break;
                }
                case 1: // "1" - "Morning"
                {
                    KMGE_Texture skyTexture = mMainScene.getTexture(mSkyTexturesIDs.getInt("sky"));
                    skyTexture.setTexture(mMainScene.getContext(), "morn.pkm", R.drawable.morn, null);
                    skyTexture.LoadTexture();
                    break;
                }
                case 2: // "2" - "Day"
                {
                    KMGE_Texture skyTexture = mMainScene.getTexture(mSkyTexturesIDs.getInt("sky"));
                    skyTexture.setTexture(mMainScene.getContext(), "day.pkm", R.drawable.day, null);
                    skyTexture.LoadTexture();
                    break;
                }
                case 3: // "3" - "Afternoon"
                {
                    KMGE_Texture skyTexture = mMainScene.getTexture(mSkyTexturesIDs.getInt("sky"));
                    skyTexture.setTexture(mMainScene.getContext(), "day.pkm", R.drawable.day, null);
                    skyTexture.LoadTexture();
                    break;
                }
                case 4: // "4" - "Evening"
                {
                    KMGE_Texture skyTexture = mMainScene.getTexture(mSkyTexturesIDs.getInt("sky"));
                    skyTexture.setTexture(mMainScene.getContext(), "even.pkm", R.drawable.even, null);
                    skyTexture.LoadTexture();
                    break;
                }
            case 5: // "5" - "Dusk"
                {
                    KMGE_Texture skyTexture = mMainScene.getTexture(mSkyTexturesIDs.getInt("sky"));
                    skyTexture.setTexture(mMainScene.getContext(), "even.pkm", R.drawable.even, null);
                    skyTexture.LoadTexture();
                    break;
                }
            };

            // Pushes the changed textures and shader programs to the scene so the next draw uses
            // them.
            mMainScene.setTextures();
            mMainScene.setShaders();
        }
    }
}
