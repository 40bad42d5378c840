package com.garmelio.watchfaces.windmillwatchface;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import android.support.wearable.watchface.Gles2WatchFaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The README's start, not a test: does the Wear host's part under Robolectric and prints the
 * Android log. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        // The application's own start ran before this method: print what it logged, then the rest.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;
        ShadowLog.setLoggable("OpenGLWatchFaceService", Log.DEBUG);
        MillAndPondWatchFaceService service = Robolectric.setupService(MillAndPondWatchFaceService.class);
        Gles2WatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 320);
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        engine.onAmbientModeChanged(true);
        engine.onTimeTick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        engine.onAmbientModeChanged(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        engine.onVisibilityChanged(false);
    }
}
