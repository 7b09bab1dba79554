package com.bravivex.lib;

import android.opengl.GLES20;

public class riGraphicTools {

	// Program handles, linked in GLRenderer.onSurfaceCreated
	public static int sp_Image;
	public static int sp_Text;

	public static int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);

		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);

		return shader;
	}
}
