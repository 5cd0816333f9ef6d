package renderer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.media.j3d.GLSLShaderProgram;
import javax.media.j3d.Shader;
import javax.media.j3d.ShaderProgram;
import javax.media.j3d.SourceCodeShader;

/**
 * GLSL programs of the 3D texture renderer (Tex3Cube). Both read the uniforms volume_texture
 * (unit 0) and normal_texture (unit 1); PHONG_SHADING also normal_transform and the lights. The
 * sources are the files renderer/*.frag and renderer/volume.vert on the class path.
 */
public enum FragmentShader
{
	/** Shows the normal texture as colour (debugging). */
	NORMAL_COLOR("normal_color.frag", "volume_texture", "normal_texture"),
	/** Lights the volume with the scene lights (light_* uniforms, see Tex3Cube.update_lights),
	 *  normals from the normal texture. */
	PHONG_SHADING("phong_shading.frag", "volume_texture", "normal_texture", "normal_transform",
			"texture_to_light", "light_count", "light_ambient", "light_vector", "light_color", "light_spot");

	private static final String VERTEX_FILE = "volume.vert";

	private final String _file;
	private final String[] _attr_names;

	private FragmentShader(String file, String... attr_names)
	{
		_file = file;
		_attr_names = attr_names;
	}

	/** A new shader program (vertex and fragment stage) for a ShaderAppearance. */
	public ShaderProgram get_shader_program()
	{
		Shader[] shaders = new Shader[2];
		shaders[0] = new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_VERTEX, read_source(VERTEX_FILE));
		shaders[1] = new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_FRAGMENT, read_source(_file));
		ShaderProgram sp = new GLSLShaderProgram();
		sp.setShaders(shaders);
		sp.setShaderAttrNames(_attr_names);
		return sp;
	}

	/** The text of a shader file beside this class. */
	static String read_source(String file)
	{
		InputStream in = FragmentShader.class.getResourceAsStream(file);
		if (in == null)
			throw new IllegalStateException("shader source " + file + " not found");
		try
		{
			Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String src = sc.hasNext() ? sc.next() : "";
			in.close();
			return src;
		}
		catch (IOException e)
		{
			throw new IllegalStateException("shader source " + file + ": " + e);
		}
	}
}
