// Vertex stage of the 3D texture volume shaders: both texture units take the
// coordinates of set 0 through their own texture matrix; ec_pos is the vertex
// position in eye coordinates (for point and spot lights).
varying vec3 ec_pos;

void main()
{
	gl_TexCoord[0] = gl_TextureMatrix[0] * gl_MultiTexCoord0;
	gl_TexCoord[1] = gl_TextureMatrix[1] * gl_MultiTexCoord0;
	ec_pos = vec3(gl_ModelViewMatrix * gl_Vertex);
	gl_Position = ftransform();
}
