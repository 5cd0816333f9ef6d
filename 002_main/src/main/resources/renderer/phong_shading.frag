// Lights the RGBA volume with the switched on lights of the view. The normal
// texture holds the volume gradient as RGB (component c stored as c/2+0.5);
// normal_transform takes it from data to light coordinates, texture_to_light
// the texture coordinates. Each light: vector (direction towards the light,
// w = 0, or position, w = 1), colour (w: spot concentration), spot direction
// (w: cosine of the spread, -2 for no cone). Both sides of an iso surface are
// lit; the viewer looks along -z.
uniform sampler3D volume_texture;
uniform sampler3D normal_texture;
uniform mat3 normal_transform;
uniform mat4 texture_to_light;
uniform int light_count;
uniform vec3 light_ambient;
uniform vec4 light_vector[8];
uniform vec4 light_color[8];
uniform vec4 light_spot[8];

void main()
{
	vec4 color = texture3D(volume_texture, gl_TexCoord[0].stp);
	vec3 g = (texture3D(normal_texture, gl_TexCoord[1].stp).rgb - 0.5) * 2.0;
	vec3 n = normal_transform * g;
	float len = length(n);
	if (len > 0.0)
		n = n / len;
	vec3 pos = (texture_to_light * vec4(gl_TexCoord[0].stp, 1.0)).xyz;

	vec3 lit = light_ambient;
	vec3 spec = vec3(0.0);
	vec3 v = vec3(0.0, 0.0, 1.0);
	for (int i = 0; i < 8; i++)
	{
		if (i >= light_count)
			break;
		vec4 p = light_vector[i];
		vec3 l = (p.w == 0.0) ? normalize(p.xyz) : normalize(p.xyz - pos);
		float f = 1.0;
		if (light_spot[i].w > -1.5)
		{
			float c = dot(-l, normalize(light_spot[i].xyz));
			f = (c < light_spot[i].w) ? 0.0 : pow(max(c, 0.0001), light_color[i].w);
		}
		float d = (len > 0.0) ? abs(dot(n, l)) : 1.0;
		lit += f * d * light_color[i].rgb;
		if (len > 0.0)
			spec += f * pow(abs(dot(n, normalize(l + v))), 32.0) * light_color[i].rgb;
	}
	gl_FragColor = vec4(color.rgb * lit + spec * color.a, color.a);
}
