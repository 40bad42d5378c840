package com.garmelio.watchfaces.lwp.sceneutils;

import android.opengl.GLES20;
import android.os.Bundle;

import com.garmelio.watchfaces.lwp.KMErrors;

/**
 * A pair of GL programs: one for textures loaded as ETC1, whose sources read alpha from the
 * lower half of an atlas, and one for the rest. Each source Bundle holds "vertexShader" and
 * "fragmentShader". New sources are compiled at the scene's next setShaders.
 */
public class KMGE_ShaderEffect {
    /** A linked program with the locations of the inputs that the sources name. */
    static class Program {
        final int id;
        final int aVertex;
        final int aTexcoord;
        final int uMatrix;
        final int uTexture;

        Program(int id) {
            this.id = id;
            aVertex = GLES20.glGetAttribLocation(id, "a_vertex");
            aTexcoord = GLES20.glGetAttribLocation(id, "a_texcoord");
            uMatrix = GLES20.glGetUniformLocation(id, "u_modelViewProjectionMatrix");
            uTexture = GLES20.glGetUniformLocation(id, "u_texture");
        }
    }

    Bundle mSourcesETC1;
    Bundle mSources;
    private Program mProgramETC1;
    private Program mProgram;
    private boolean mCompiled;

    KMGE_ShaderEffect(Bundle withETC1, Bundle withoutETC1) {
        setShader(withETC1, withoutETC1);
    }

    public void setShader(Bundle withETC1, Bundle withoutETC1) {
        mSourcesETC1 = withETC1;
        mSources = withoutETC1;
        mCompiled = false;
    }

    /** Null until compiled. */
    Program program(boolean etc1) {
        return etc1 ? mProgramETC1 : mProgram;
    }

    void compile() {
        if (mCompiled) {
            return;
        }
        for (Program old : new Program[]{mProgramETC1, mProgram}) {
            if (old != null) {
                GLES20.glDeleteProgram(old.id);
            }
        }
        mProgramETC1 = link(mSourcesETC1);
        mProgram = link(mSources);
        mCompiled = true;
    }

    private static Program link(Bundle sources) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, sources.getString("vertexShader")));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, sources.getString("fragmentShader")));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            KMErrors.LogError("link: " + GLES20.glGetProgramInfoLog(program));
        }
        return new Program(program);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            KMErrors.LogError("compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
