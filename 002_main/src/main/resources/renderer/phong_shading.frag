// Lights the RGBA volume with the scene lights. The normal texture holds the
// volume gradient as RGB (component c stored as c/2+0.5); normal_transform takes
// it from data to light coordinates. Both sides of an iso surface are lit.
uniform sampler3D volume_texture;
uniform sampler3D normal_texture;
uniform mat3 normal_transform;
varying vec3 ec_pos;

void main()
{
	vec4 color = texture3D(volume_texture, gl_TexCoord[0].stp);
	vec3 g = (texture3D(normal_texture, gl_TexCoord[1].stp).rgb - 0.5) * 2.0;
	vec3 n = normal_transform * g;
	float len = length(n);
	if (len > 0.0)
		n = n / len;

	vec3 lit = gl_LightModel.ambient.rgb;
	vec3 spec = vec3(0.0);
	vec3 v = normalize(-ec_pos);
	for (int i = 0; i < gl_MaxLights; i++)
	{
		vec4 p = gl_LightSource[i].position;
		vec3 l = (p.w == 0.0) ? normalize(p.xyz) : normalize(p.xyz - ec_pos);
		float f = 1.0;
		if (p.w != 0.0 && gl_LightSource[i].spotCutoff <= 90.0)
		{
			float c = dot(-l, normalize(gl_LightSource[i].spotDirection));
			f = (c < gl_LightSource[i].spotCosCutoff) ? 0.0 : pow(c, gl_LightSource[i].spotExponent);
		}
		float d = (len > 0.0) ? abs(dot(n, l)) : 1.0;
		lit += gl_LightSource[i].ambient.rgb + f * d * gl_LightSource[i].diffuse.rgb;
		if (len > 0.0)
			spec += f * pow(abs(dot(n, normalize(l + v))), 32.0) * gl_LightSource[i].specular.rgb;
	}
	gl_FragColor = vec4(color.rgb * lit + spec * color.a, color.a);
}
