/*
 * Compiles a vertex and a fragment shader, links them into the one GL program created at
 * construction, then sets uniforms on it by name. Attribute locations must be bound before init,
 * since they take effect only at link time. bind must come before any uniform setter, because
 * glUniform acts on the program currently in use. Compile and link failures are logged and
 * reported as false or zero, never thrown.
 */
package org.wysaid.common;

import android.opengl.GLES20;
import android.util.Log;

/**
 * A linked GL program built from a vertex and a fragment shader. Uniforms are set by name on the
 * program, which must be bound first.
 */
public class ProgramObject {

    private int programId;

    public ProgramObject() {
        // glCreateProgram needs a current GL context; it returns 0 on failure, and release then
        // skips the delete.
        programId = GLES20.glCreateProgram();
    }

    /**
     * Takes effect at the next link, so call it before init.
     */
    public void bindAttribLocation(String name, int index) {
        GLES20.glBindAttribLocation(programId, index, name);
    }

    public boolean init(String vsh, String fsh) {
        int vs = compile(GLES20.GL_VERTEX_SHADER, vsh);
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, fsh);
        // A null source or a compile failure gives 0, and GL ignores deleting shader 0, so both
        // are deleted without checking which one failed.
        if (vs == 0 || fs == 0) {
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            return false;
        }
        GLES20.glAttachShader(programId, vs);
        GLES20.glAttachShader(programId, fs);
        GLES20.glLinkProgram(programId);
        // The program keeps the shaders alive while attached.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        int[] status = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link leaves programId set, so release still frees the program.
        if (status[0] != GLES20.GL_TRUE) {
            Log.e("libCGE_java", "Program link failed: " + GLES20.glGetProgramInfoLog(programId));
            return false;
        }
        return true;
    }

    private static int compile(int type, String src) {
        if (src == null) {
            return 0;
        }
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, src);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e("libCGE_java", "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public void release() {
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }

    public void bind() {
        GLES20.glUseProgram(programId);
    }

    public int getUniformLocation(String name) {
        // Returns -1 for a name that is not active in the linked program; the setters pass that
        // on, and GL ignores uniform calls at location -1.
        return GLES20.glGetUniformLocation(programId, name);
    }

    public void setUniform1i(String name, int x) {
        GLES20.glUniform1i(getUniformLocation(name), x);
    }

    public void setUniform1f(String name, float x) {
        GLES20.glUniform1f(getUniformLocation(name), x);
    }

    public void setUniform2f(String name, float x, float y) {
        GLES20.glUniform2f(getUniformLocation(name), x, y);
    }

    public void setUniform4f(String name, float x, float y, float z, float w) {
        GLES20.glUniform4f(getUniformLocation(name), x, y, z, w);
    }

    /**
     * Column-major, as GLSL reads it.
     */
    public void setUniformMatrix2f(String name, float[] m) {
        GLES20.glUniformMatrix2fv(getUniformLocation(name), 1, false, m, 0);
    }

    public void setUniformMatrix3f(String name, float[] m) {
        GLES20.glUniformMatrix3fv(getUniformLocation(name), 1, false, m, 0);
    }
}
