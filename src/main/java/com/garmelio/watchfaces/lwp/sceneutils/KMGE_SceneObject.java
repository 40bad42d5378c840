package com.garmelio.watchfaces.lwp.sceneutils;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

/**
 * A textured quad. From the params Bundle: name, sizeX and sizeY (half its width and height, as a
 * share of the view's height), initX and initY (its place in scene units), pivotY (the point it
 * turns about, below or above its place), defaultTexture (a key of the texture Bundle) and
 * defaultShaderEffect (a key of the effect Bundle, "default" when absent). An absent number is 0.
 */
public class KMGE_SceneObject {
    /** Scene units in the view's height. */
    static final float VIEW_HEIGHT = 6.f;

    final String mName;
    final float mSizeX;
    final float mSizeY;
    final float mInitX;
    final float mInitY;
    final float mPivotY;
    final KMGE_Texture mTexture;
    final KMGE_ShaderEffect mEffect;
    volatile boolean mVisible = true;
    /** The copies drawn: x and y offsets, and mirroredY to flip one vertically. */
    List<Bundle> mCopies = Collections.singletonList(new Bundle());
    /** Translation and angle of the animation it is tied to, set by the scene. */
    final float[] mAnimation = new float[4];

    public KMGE_SceneObject(KMGE_Scene scene, Bundle shaderEffectIDs, Bundle textureIDs, Bundle params) {
        mName = params.getString("name");
        mSizeX = params.getFloat("sizeX");
        mSizeY = params.getFloat("sizeY");
        mInitX = params.getFloat("initX");
        mInitY = params.getFloat("initY");
        mPivotY = params.getFloat("pivotY");
        mTexture = scene.getTexture(textureIDs.getInt(params.getString("defaultTexture")));
        mEffect = scene.getShaderEffect(shaderEffectIDs.getInt(params.getString("defaultShaderEffect", "default")));
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /** The model matrix of one copy: moved, flipped, turned about the pivot, then sized. */
    float[] model(Bundle copy) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, mInitX + mAnimation[0] + copy.getFloat("x"),
                mInitY + mAnimation[1] + copy.getFloat("y"), mAnimation[2]);
        if (copy.getBoolean("mirroredY")) {
            Matrix.scaleM(m, 0, 1.f, -1.f, 1.f);
        }
        Matrix.translateM(m, 0, 0, mPivotY, 0);
        Matrix.rotateM(m, 0, mAnimation[3], 0, 0, 1.f);
        Matrix.translateM(m, 0, 0, -mPivotY, 0);
        Matrix.scaleM(m, 0, mSizeX * VIEW_HEIGHT, mSizeY * VIEW_HEIGHT, 1.f);
        return m;
    }

    /** Whether a scene point lies on a copy of the quad. */
    boolean contains(float x, float y) {
        float[] inverse = new float[16];
        float[] local = new float[4];
        for (Bundle copy : mCopies) {
            if (Matrix.invertM(inverse, 0, model(copy), 0)) {
                Matrix.multiplyMV(local, 0, inverse, 0, new float[]{x, y, 0, 1.f}, 0);
                if (Math.abs(local[0]) <= 1.f && Math.abs(local[1]) <= 1.f) {
                    return true;
                }
            }
        }
        return false;
    }

    void draw(KMGE_Scene scene, float[] viewProjection) {
        KMGE_ShaderEffect.Program program = mEffect.program(mTexture.mETC1);
        if (!mVisible || program == null) {
            return;
        }
        GLES20.glUseProgram(program.id);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture.mGlId);
        GLES20.glUniform1i(program.uTexture, 0);
        GLES20.glVertexAttribPointer(program.aVertex, 3, GLES20.GL_FLOAT, false, 0, scene.mQuadVertices);
        GLES20.glEnableVertexAttribArray(program.aVertex);
        GLES20.glVertexAttribPointer(program.aTexcoord, 2, GLES20.GL_FLOAT, false, 0, scene.mQuadTexcoords);
        GLES20.glEnableVertexAttribArray(program.aTexcoord);
        float[] mvp = new float[16];
        for (Bundle copy : mCopies) {
            Matrix.multiplyMM(mvp, 0, viewProjection, 0, model(copy), 0);
            GLES20.glUniformMatrix4fv(program.uMatrix, 1, false, mvp, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }
}
