/*
 * Checks KMGE_Scene's hour-to-code table at its boundaries, and when its listener is told the
 * code.
 */
package com.garmelio.watchfaces.lwp.sceneutils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class KMGE_SceneTest {
    @Test
    public void timeOfDayBoundaries() {
        int[] hours = {0, 5, 6, 8, 9, 12, 15, 18, 20, 21, 23};
        // Paired by index: 0, 5, 21 and 23 give 0; 6 and 8 give 1; 9 gives 2; 12 gives 3; 15 gives
        // 4; 18 and 20 give 5.
        int[] codes = {0, 0, 1, 1, 2, 3, 4, 5, 5, 0, 0};
        for (int i = 0; i < hours.length; i++) {
            assertEquals("hour " + hours[i], codes[i], KMGE_Scene.timeOfDay(hours[i]));
        }
    }

    @Test
    public void theListenerHearsAChangeOrAForcedUpdateOnly() {
        KMGE_Scene scene = new KMGE_Scene(null);
        List<Integer> heard = new ArrayList<Integer>();
        scene.setOnTimeOfDayChangedListener(heard::add);
        // Two unforced calls in the same hour are heard once; a forced call is heard again with
        // the same code.
        scene.UpdateTime(false);
        scene.UpdateTime(false);
        assertEquals(1, heard.size());
        scene.UpdateTime(true);
        assertEquals(2, heard.size());
        assertEquals(heard.get(0), heard.get(1));
    }
}
