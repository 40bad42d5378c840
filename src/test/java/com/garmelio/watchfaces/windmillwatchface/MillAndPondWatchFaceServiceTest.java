/*
 * Drives MillAndPondWatchFaceService as the Wear host does: it creates the engine, gives it a 320
 * by 320 surface and makes it visible. Tests then move the main looper's clock, the time zone,
 * ambient mode and touches, and read the scene's state back through reflection on private fields.
 * The local hour is set by choosing a GMT offset, so stop restores the saved default zone after
 * each test.
 */
package com.garmelio.watchfaces.windmillwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.Gles2WatchFaceService;
import android.view.MotionEvent;

import com.garmelio.watchfaces.lwp.sceneutils.KMGE_Scene;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

/** The face as the Wear host drives it, read through the scene's own state. */
@RunWith(RobolectricTestRunner.class)
public class MillAndPondWatchFaceServiceTest {
    private static final String[] SCENERY = {"mCloud1", "mCloud2", "mCloud3", "mCloud4", "mCloud5",
            "mLandPond", "mSkyBackground", "mWindMill", "mBigBlades"};

    private final TimeZone mZone = TimeZone.getDefault();
    private MillAndPondWatchFaceService mService;
    private Gles2WatchFaceService.Engine mEngine;

    private static void setLocalHour(int hour) {
        // Offset from the current UTC hour to the wanted hour, wrapped to 0..23 and then shifted
        // to -11..12 for a GMT zone. At 20 UTC, hour 15 gives (-5 % 24 + 24) % 24 = 19, which is
        // written as GMT-05:00.
        int offset = ((hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
    }

    private void start(int localHour) {
        setLocalHour(localHour);
        mService = Robolectric.setupService(MillAndPondWatchFaceService.class);
        mEngine = mService.onCreateEngine();
        // onCreate calls onGlContextCreated, and onSurfaceChanged passes the 320 by 320 size to
        // onGlSurfaceCreated, so the engine must exist first and these calls run in this order.
        mEngine.onCreate(mEngine.getSurfaceHolder());
        mEngine.onSurfaceChanged(mEngine.getSurfaceHolder(), 0, 320, 320);
        mEngine.onVisibilityChanged(true);
        scene().UpdateAnimation();
    }

    @After
    public void stop() {
        // Hiding the engine and restoring the saved zone keep a shifted clock from reaching later
        // tests.
        mEngine.onVisibilityChanged(false);
        TimeZone.setDefault(mZone);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        // getDeclaredField sees only the fields declared on one class, so the walk climbs the
        // superclasses until it finds a match. The caller's expected type decides the unchecked
        // cast, and a missing field fails the test.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    private KMGE_Scene scene() {
        return get(mService, "mMainScene");
    }

    private float[] animation(String object) {
        return get(get(mService, object), "mAnimation");
    }

    private boolean visible(String object) {
        return get(get(mService, object), "mVisible");
    }

    private Bundle sources(String effect, boolean etc1) {
        Bundle ids = get(mService, "mSceneShadersIDs");
        // The effect's id comes from the service's name-to-id bundle, and the ETC1 flag picks
        // which source field of that effect is read.
        return get(scene().getShaderEffect(ids.getInt(effect)), etc1 ? "mSourcesETC1" : "mSources");
    }

    private void idle(long ms) {
        // Advancing the main looper's clock runs posted work, such as the frames the host posts 16
        // ms after invalidate; one more animation update follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        scene().UpdateAnimation();
    }

    @Test
    public void handsShowTheLocalTime() {
        start(15);
        Calendar now;
        do {
            now = Calendar.getInstance();
            scene().UpdateAnimation();
        } while (now.get(Calendar.SECOND) != Calendar.getInstance().get(Calendar.SECOND));
        int minute = now.get(Calendar.MINUTE);
        assertEquals(-6.f * now.get(Calendar.SECOND), animation("mClockSecHand")[3], 0.001);
        assertEquals(-6.f * minute, animation("mClockMinHand")[3], 0.001);
        // At 15:20 the hour hand reads -(90 + 20 / 2) = -100 degrees: 90 for three o'clock plus
        // half a degree a minute.
        assertEquals(-(90.f + minute / 2.f), animation("mClockHourHand")[3], 0.001);
    }

    @Test
    public void cloudsDriftAndBladesTurnAsTimePasses() {
        start(10);
        assertEquals(0, animation("mCloud1")[0], 0.001);
        idle(5000);
        // 8 units in 10 s; the blades turn at most 300 degrees a second: 4 turns and a sixth.
        assertEquals(4.f, animation("mCloud1")[0], 0.001);
        assertEquals(60.f, animation("mBigBlades")[3], 0.01);
    }

    @Test
    public void nightAndDayShowTheirSkyObjectsAndShaders() {
        start(23);
        assertEquals(0, scene().getCurrentTimeOfDay());
        assertFalse(visible("mCloud1") || visible("mCloud2") || visible("mCloud3"));
        assertTrue(visible("mStar1") && visible("mMoon") && visible("mCloud4"));
        assertEquals("night.pkm", get(get(get(mService, "mSkyBackground"), "mTexture"), "mFileName"));
        // assertSame requires the effect to hold the night source objects themselves, not equal
        // copies.
        assertSame(get(mService, "mWETC1_night"), sources("default", true));
        assertSame(get(mService, "mWoETC1_night"), sources("default", false));
        assertSame(get(mService, "mTOD2_night"), sources("TOD2", false));

        setLocalHour(10);
        // After the zone moves to hour 10, idling 20 ms, past one 16 ms frame delay, is enough for
        // the scene to report code 2 with the day clouds, sky and shaders.
        idle(20);
        assertEquals(2, scene().getCurrentTimeOfDay());
        assertTrue(visible("mCloud1") && visible("mCloud2") && visible("mCloud3"));
        assertFalse(visible("mStar1"));
        assertEquals("day.pkm", get(get(get(mService, "mSkyBackground"), "mTexture"), "mFileName"));
        assertSame(get(mService, "mWETC1"), sources("default", true));
        assertSame(get(mService, "mTOD2"), sources("TOD2", false));
    }

    @Test
    public void ambientModeShowsOnlyTheHandsAndLeavingRestoresTheFace() {
        start(23);
        idle(1000);
        mEngine.onAmbientModeChanged(true);
        assertFalse(visible("mClockSecHand"));
        for (String object : SCENERY) {
            assertFalse(object, visible(object));
        }
        assertTrue(visible("mClockMinHand") && visible("mClockHourHand") && visible("mStar1") && visible("mMoon"));
        assertSame(get(mService, "mWETC1_ambient"), sources("watchhands_default", true));
        assertSame(get(mService, "mWoETC1_ambient"), sources("watchhands_default", false));
        // Only the animations added to run in ambient mode go on there.
        float blades = animation("mBigBlades")[3];
        idle(1000);
        assertEquals(blades, animation("mBigBlades")[3], 0);
        // Cloud 1 keeps moving at 0.8 units a second through both seconds, 1.6 units in all, even
        // while hidden; the blades stay still.
        assertEquals(1.6f, animation("mCloud1")[0], 0.001);

        mEngine.onAmbientModeChanged(false);
        assertTrue(visible("mClockSecHand") && visible("mCloud4") && visible("mSkyBackground") && visible("mBigBlades"));
        // Cloud 1 stays hidden after leaving ambient mode because the hour is still 23.
        assertFalse(visible("mCloud1"));
        assertSame(get(mService, "mWETC1"), sources("watchhands_default", true));
        assertSame(get(mService, "mWoETC1"), sources("watchhands_default", false));
    }

    @Test
    public void aTouchOnCloudOneHurriesItUntilItsStepEnds() {
        start(10);
        // Cloud 1 sits at (1.5, 1.5); the view is 6 units high over 320 pixels.
        touch(20, 300);
        idle(100);
        // The first touch, low on the screen, misses the cloud: 100 ms at the usual 0.0008 units
        // per ms give 0.08.
        assertEquals(0.08f, animation("mCloud1")[0], 0.001);
        touch(240, 80);
        idle(100);
        // The second touch hits the cloud, and the same 100 ms carry it 2.8 units, 0.028 per ms,
        // which is 35 times the usual rate.
        assertEquals(0.08f + 2.8f, animation("mCloud1")[0], 0.001);
        // The step to 8 ends about 286 ms after the touch; the next goes back at the usual rate.
        idle(1000);
        float rest = 1000 - (8 - 2.88f) / 0.028f;
        // The hurried step needs (8 - 2.88) / 0.028 ≈ 182.9 ms more. That leaves ≈ 817.1 ms of the
        // second at 0.0008 per ms, so x ≈ 8 - 0.654 ≈ 7.346.
        assertEquals(8 - 0.0008f * rest, animation("mCloud1")[0], 0.001);
    }

    @Test
    public void destroyingTheEngineStopsItsUpdateThread() throws InterruptedException {
        start(10);
        Thread updates = get(mEngine, "mUpdateAnimationThread");
        assertTrue(updates.isAlive());
        mEngine.onDestroy();
        // After onDestroy the thread must end within the 3 s join; if it is still alive, the test
        // fails.
        updates.join(3000);
        assertFalse(updates.isAlive());
    }

    private void touch(float x, float y) {
        // Down time, event time and meta state are all 0, and only a down event is sent.
        mEngine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }
}
