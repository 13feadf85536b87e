package com.bravivex.lib;

import android.opengl.GLES20;

/**
 * Holds the one shader program that SceneSprite and TextManager draw with, and builds its
 * shaders. Each vertex carries a position (vPosition, 3 floats), a texture coordinate
 * (a_texCoord, 2) and a colour (a_Color, 4); the texel read from the unit in s_texture is
 * multiplied by the vertex colour.
 */
public class riGraphicTools {

	/** Program handle, built on the GL thread by GLRenderer.onSurfaceCreated. */
	public static int sp_Text;

	/**
	 * vPosition receives 3 floats, and GL fills in w as 1.
	 */
	public static final String vs_Text =
			"uniform mat4 uMVPMatrix;" +
			"attribute vec4 vPosition;" +
			"attribute vec4 a_Color;" +
			"attribute vec2 a_texCoord;" +
			"varying vec4 v_Color;" +
			"varying vec2 v_texCoord;" +
			"void main() {" +
			"  gl_Position = uMVPMatrix * vPosition;" +
			"  v_texCoord = a_texCoord;" +
			"  v_Color = a_Color;" +
			"}";

	/**
	 * A white vertex colour shows the texel unchanged; the vertex alpha scales the texel's alpha.
	 */
	public static final String fs_Text =
			"precision mediump float;" +
			"varying vec4 v_Color;" +
			"varying vec2 v_texCoord;" +
			"uniform sampler2D s_texture;" +
			"void main() {" +
			"  gl_FragColor = texture2D(s_texture, v_texCoord) * v_Color;" +
			"}";

	/**
	 * Creates and compiles one shader of the given type (GLES20.GL_VERTEX_SHADER or
	 * GLES20.GL_FRAGMENT_SHADER) and returns its handle.
	 */
	public static int loadShader(int type, String shaderCode) {
		// Needs a current GL context, so it runs on the GL thread.
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
