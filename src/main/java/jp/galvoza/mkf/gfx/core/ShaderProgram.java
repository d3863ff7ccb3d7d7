/*
 * Wraps one OpenGL ES 3.0 program object: the constructor compiles both shader sources and links
 * them, then callers bind it, look up uniforms and release it. Each GLES call here needs a current
 * GL context on the calling thread. Build failures are only logged, so a handle is returned even
 * when compiling or linking failed.
 */
package jp.galvoza.mkf.gfx.core;

import android.opengl.GLES30;
import android.support.annotation.NonNull;
import android.util.Log;

public class ShaderProgram
{
	private int mProgram = 0;

	public ShaderProgram(@NonNull String vertexShader, @NonNull String fragmentShader)
	{
		mProgram = buildProgram(vertexShader,fragmentShader);
	}

	public void release()
	{
		GLES30.glDeleteProgram(mProgram);
		// With the handle zeroed, a later bind selects no program.
		mProgram = 0;
	}

	public void bind()
	{
		GLES30.glUseProgram(mProgram);
	}

	public int getUniformLocation(@NonNull String uniformName)
	{
		return GLES30.glGetUniformLocation(mProgram,uniformName);
	}

	public boolean validateProgram()
	{
		return validateProgram(mProgram);
	}

	private static int buildProgram(@NonNull String vertexShader,@NonNull String fragmentShader)
	{
		int program = GLES30.glCreateProgram();
		int vs = compileShader(GLES30.GL_VERTEX_SHADER,vertexShader);
		if(vs==0)
		{
			Log.i("Java","Failed to compile vertex shader.");
		}
		int fs = compileShader(GLES30.GL_FRAGMENT_SHADER,fragmentShader);
		if(fs==0)
		{
			Log.i("Java","Failed to compile fragment shader.");
		}
		GLES30.glAttachShader(program,vs);
		GLES30.glAttachShader(program,fs);
		if(!linkProgram(program))
		{
			Log.i("Java","Failed to link program: " + program);
		}
		// A linked program keeps its executable, so the shaders can be detached and deleted now; a
		// zero handle from a failed compile is ignored by glDeleteShader.
		GLES30.glDetachShader(program,vs);
		GLES30.glDetachShader(program,fs);
		GLES30.glDeleteShader(vs);
		GLES30.glDeleteShader(fs);
		return program;
	}

	private static int compileShader(int shaderType,@NonNull String shaderCode)
	{
		int shader = GLES30.glCreateShader(shaderType);
		GLES30.glShaderSource(shader,shaderCode);
		GLES30.glCompileShader(shader);
		int[] status = {0};
		GLES30.glGetShaderiv(shader,GLES30.GL_COMPILE_STATUS,status,0);
		// A shader that failed to compile is deleted and 0 returned, which buildProgram logs as a
		// failure.
		if(status[0]==0)
		{
			GLES30.glDeleteShader(shader);
			shader = 0;
		}
		return shader;
	}

	private static boolean linkProgram(int program)
	{
		GLES30.glLinkProgram(program);
		int[] status = {0};
		GLES30.glGetProgramiv(program,GLES30.GL_LINK_STATUS,status,0);
		return status[0]!=0;
	}

	private static boolean validateProgram(int program)
	{
		GLES30.glValidateProgram(program);
		int[] status = {0};
		GLES30.glGetProgramiv(program,GLES30.GL_INFO_LOG_LENGTH,status,0);
		// The reported length counts the terminating null, so only a value above 1 means the log
		// has text.
		if(1<status[0])
		{
			Log.i("Java","Program validate log:\n" + GLES30.glGetProgramInfoLog(program));
		}
		GLES30.glGetProgramiv(program,GLES30.GL_VALIDATE_STATUS,status,0);
		return 1==status[0];
	}
}
