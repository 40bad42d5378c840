package com.garmelio.watchfaces.lwp.sceneutils;

/**
 * A point in scene units, such as a camera's position.
 */
public class KMGE_Coordinate {
    final float x;
    final float y;
    final float z;

    public KMGE_Coordinate(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
