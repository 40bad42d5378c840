package com.garmelio.watchfaces.lwp.sceneutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1Util;
import android.opengl.GLES20;

import com.garmelio.watchfaces.lwp.KMErrors;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * One GL texture. Its image is the ETC1 file of that name in assets where the GPU supports ETC1,
 * else the drawable resource. A new image goes into the same GL texture, so every object that
 * uses it shows the new one.
 */
public class KMGE_Texture {
    Context mContext;
    String mFileName;
    int mResourceId;
    boolean mETC1;
    int mGlId;
    private ETC1Util.ETC1Texture mETC1Image;
    private Bitmap mBitmap;

    KMGE_Texture(Context context, String fileName, int resourceId) {
        setTexture(context, fileName, resourceId, null);
    }

    /** Names the image that the next LoadTexture reads; options is not used. */
    public void setTexture(Context context, String fileName, int resourceId, Object options) {
        mContext = context;
        mFileName = fileName;
        mResourceId = resourceId;
    }

    /** Reads the image; the scene's setTextures puts it into GL once the surface exists. */
    public void LoadTexture() {
        mETC1Image = null;
        mBitmap = null;
        if (ETC1Util.isETC1Supported()) {
            try (InputStream in = mContext.getAssets().open(mFileName)) {
                mETC1Image = ETC1Util.createTexture(in);
            } catch (IOException e) {
                KMErrors.LogError("texture " + mFileName + ": " + e);
            }
        }
        mETC1 = mETC1Image != null;
        if (!mETC1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPremultiplied = false;
            mBitmap = BitmapFactory.decodeResource(mContext.getResources(), mResourceId, options);
        }
    }

    /** Uploads an image read since the last upload; GL thread only. */
    void upload() {
        if (mETC1Image == null && mBitmap == null) {
            return;
        }
        if (mGlId == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            mGlId = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGlId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (mETC1Image != null) {
            ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, mETC1Image);
        } else {
            ByteBuffer pixels = ByteBuffer.allocateDirect(mBitmap.getByteCount());
            mBitmap.copyPixelsToBuffer(pixels);
            pixels.position(0);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mBitmap.getWidth(), mBitmap.getHeight(),
                    0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        }
        mETC1Image = null;
        mBitmap = null;
    }
}
