/*
 * Creates a GLES20 shader object of the given type, loads the source, compiles it and returns its
 * handle.
 */
package com.zentatro.render;

import android.opengl.GLES20;

public final class ShaderUtils {
   public static int shaderCount;

   public static int compileShader(int type, String source) {
      int shader = GLES20.glCreateShader(type);
      GLES20.glShaderSource(shader, source);
      GLES20.glCompileShader(shader);
      return shader;
   }
}
