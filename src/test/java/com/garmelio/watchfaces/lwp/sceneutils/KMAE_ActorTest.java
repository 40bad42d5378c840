/*
 * Checks that KMAE_Actor plays timed steps in order. Each actor moves x from 0 to 10 in 1000 ms,
 * then turns from 0 to 90 degrees in 1000 ms, and mState holds x, y, z and the angle.
 */
package com.garmelio.watchfaces.lwp.sceneutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class KMAE_ActorTest {
    private final List<Integer> mChanges = new ArrayList<Integer>();

    private KMAE_Actor actor(boolean repeat) {
        KMAE_Actor actor = new KMAE_Actor(0, 0, 0, 0);
        actor.SetStepXYZ(0, 0, 0, 10, 0, 0, 1000);
        actor.SetStepA(0, 90, 1000);
        actor.SetStepRepeat(repeat);
        actor.setOnStepChangeListener((a, step) -> mChanges.add(step));
        return actor;
    }

    @Test
    public void stepsRunInOrderAndRepeatCarryingTheTimeLeft() {
        KMAE_Actor actor = actor(true);
        actor.update(500);
        assertArrayEquals(new float[]{5, 0, 0, 0}, actor.mState, 0.001f);
        // With 500 ms already spent, 2000 more reach 2500 ms: the move ends at 1000, the turn ends
        // at 2000, and the 500 ms left replay the move to x 5 while the angle keeps 90.
        actor.update(2000);
        assertEquals(List.of(1, 0), mChanges);
        assertEquals(KMAE_Actor.STEP_XYZ, actor.getCurrentStepType());
        assertArrayEquals(new float[]{5, 0, 0, 90}, actor.mState, 0.001f);
    }

    @Test
    public void withoutRepeatTheLastStepHoldsItsEnd() {
        KMAE_Actor actor = actor(false);
        actor.update(5000);
        actor.update(5000);
        assertEquals(List.of(1), mChanges);
        assertEquals(1, actor.getCurrentStep());
        assertArrayEquals(new float[]{10, 0, 0, 90}, actor.mState, 0.001f);
    }

    @Test
    public void goToNextStepEndsOnlyTheRunningStep() {
        KMAE_Actor actor = actor(true);
        // Step 1 is not the running step, so this call changes nothing; ending step 0 puts x at
        // 10, and 500 ms into the turn give 45 degrees.
        actor.GoToNextStep(1);
        assertEquals(0, actor.getCurrentStep());
        actor.GoToNextStep(0);
        assertEquals(List.of(1), mChanges);
        actor.update(500);
        assertEquals(KMAE_Actor.STEP_A, actor.getCurrentStepType());
        assertArrayEquals(new float[]{10, 0, 0, 45}, actor.mState, 0.001f);
    }
}
