package com.garmelio.watchfaces.lwp.sceneutils;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * An object drawn once for each entry of its coordinates list: offset by the entry's x and y,
 * flipped vertically where mirroredY is set. Visibility and animation cover every copy.
 */
public class KMGE_SceneDuplicatedObject extends KMGE_SceneObject {
    public KMGE_SceneDuplicatedObject(KMGE_Scene scene, Bundle shaderEffectIDs, Bundle textureIDs, Bundle params) {
        super(scene, shaderEffectIDs, textureIDs, params);
    }

    public void setDuplicationCoordsList(ArrayList<Bundle> coords) {
        mCopies = new ArrayList<Bundle>(coords);
    }
}
