/*
 * Builds the GLES 2.0 program that draws YUV frames as RGB. The vertex shader multiplies positions
 * by u_mvpMatrix and passes texture coordinates through. The fragment shader samples separate Y, U
 * and V textures and converts them to RGB. createProgram compiles both through loadShader, links
 * them and returns the program handle, or 0 if creating, compiling or linking fails. The GLES20
 * calls need a current GL context on the calling thread.
 */
package com.lanvino.common.video.player;

import android.opengl.GLES20;

import com.lanvino.common.util.Log;

public class Shader {
    
    private int mVertexShader;
    private int mPixelShader;
    private int mProgram;

    public int createProgram() {
        // Basic vertex shader
       String vertexShader =
            "uniform mat4 u_mvpMatrix;    \n" +
            "attribute vec4 position;     \n" +
            "attribute vec2 texCoord;     \n" +
            "varying vec2 texCoordVarying;\n" +
            "void main() {                \n" +
            "  gl_Position = u_mvpMatrix * position;    \n" +
            "  texCoordVarying = texCoord;\n" +
            "}                            \n";

        // A zero handle means creation or compilation failed, and loadShader has already logged
        // the reason.
        mVertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        if (mVertexShader == 0) {
            return 0;
        }
 
        // Basic YUV to RGB converter shader
       String pixelShader =
           "#ifdef GL_ES                                                \n" +
           "precision highp float;                                      \n" +
           "#endif                                                      \n" +
           "uniform sampler2D textureY;                                 \n" +
           "uniform sampler2D textureU;                                 \n" +
           "uniform sampler2D textureV;                                 \n" +
           "varying vec2 texCoordVarying;                               \n" +
           "void main() {\t\t\t\t\t\t\t\t\t\t\t\t \n" +
           "  float y=texture2D(textureY,texCoordVarying).a;\t\t\t \n" +
           "  y=(y-0.0625)*1.164;\t\t\t\t\t\t\t\t\t\t \n" +
           "  float u=texture2D(textureU,texCoordVarying).a;\t\t\t \n" +
           "  u=u-0.5;\t\t\t\t\t\t\t\t\t\t\t\t\t \n" +
           "  float v=texture2D(textureV, texCoordVarying).a;\t\t\t \n" +
           "  v=v-0.5;\t\t\t\t\t\t\t\t\t\t\t\t\t \n" +
           "  float r=clamp(y+1.596*v,0.0,1.0);\t\t\t\t\t\t \n" +
           "  float g=clamp(y-0.391*u-0.813*v,0.0,1.0);\t\t\t \t \n" +
           "  float b=clamp(y+2.018*u,0.0,1.0);\t\t\t\t\t\t \n" +
           "  gl_FragColor = vec4(r, g, b, 1.0);\t\t\t\t\t\t \n" +
           "}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t \n" ;

        // Each plane is read from the alpha channel, so each plane texture must carry its samples
        // in alpha. Luma is shifted by 0.0625 and scaled by 1.164, and chroma is centered by
        // subtracting 0.5. For example, y=0.0625 with u=v=0.5 gives r=g=b=0, which is black, and
        // clamp keeps each channel within 0 to 1.
        mPixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, pixelShader);
        if (mPixelShader == 0) {
            return 0;
        }

        mProgram = GLES20.glCreateProgram();
        if (mProgram != 0) {
            GLES20.glAttachShader(mProgram, mVertexShader);
            GlHelper.checkGlError(getClass(), "glAttachShader");
            GLES20.glAttachShader(mProgram, mPixelShader);
            GlHelper.checkGlError(getClass(), "glAttachShader");
            GLES20.glLinkProgram(mProgram);
            GlHelper.checkGlError(getClass(), "glLinkProgram");
            
            int[] linkStatus = new int[1];
            // Linking reports failure only through this status query, not through glLinkProgram
            // itself.
            GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) 
            {
                Log.e("Shader", "Could not link program: " + GLES20.glGetProgramInfoLog(mProgram));
                // A program that fails to link is deleted and 0 is returned.
                GLES20.glDeleteProgram(mProgram);
                mProgram = 0;
            }
            else {
            // Clean up temp objects
            GLES20.glDeleteShader(mVertexShader);
            // The shaders are still attached, so deleting them only marks them; GL frees them when
            // the program itself goes away.
            GLES20.glDeleteShader(mPixelShader);
            }
        } 
        else {
            Log.e("Shader", "Could not create program");
        }
        // The handle a caller passes to glUseProgram; 0 means failure.
        return mProgram;
    }

    private int loadShader(int shaderType, String source) {
        // Returns 0 if GL cannot create a shader object.
        int shader = GLES20.glCreateShader(shaderType);
        GlHelper.checkGlError(getClass(), "glCreateShader");
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GlHelper.checkGlError(getClass(), "glShaderSource");
            GLES20.glCompileShader(shader);
            GlHelper.checkGlError(getClass(), "glCompileShader");
            int[] compiled = new int[1];
            // Compile errors show only through this status query. On failure the info log is
            // logged, the shader deleted and 0 returned.
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            GlHelper.checkGlError(getClass(), "glGetShaderiv");
            if (compiled[0] == 0) {
                Log.e("Shader", "Could not compile shader " + shaderType + ":" +
                      GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }
}
