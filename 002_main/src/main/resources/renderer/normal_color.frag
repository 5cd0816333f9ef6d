// Debug view of the 3D texture volume: the stored normal as colour, with the
// opacity of the volume.
uniform sampler3D volume_texture;
uniform sampler3D normal_texture;

void main()
{
	float a = texture3D(volume_texture, gl_TexCoord[0].stp).a;
	gl_FragColor = vec4(texture3D(normal_texture, gl_TexCoord[1].stp).rgb, a);
}
