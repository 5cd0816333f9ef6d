// Vertex stage of the 3D texture volume shaders: both texture units take the
// coordinates of set 0 through their own texture matrix.

void main()
{
	gl_TexCoord[0] = gl_TextureMatrix[0] * gl_MultiTexCoord0;
	gl_TexCoord[1] = gl_TextureMatrix[1] * gl_MultiTexCoord0;
	gl_Position = ftransform();
}
