/*
 * Holds the raycaster's shading parameters: the lighting flag, the ambient, diffuse and specular
 * weights, the specular exponent, the light direction, the gradient settings and an optional
 * shader chain taken from the 3D view. interpolate builds a fresh object for keyframe blending.
 * The numeric weights and the light direction blend linearly, while the flag, the shader chain and
 * the gradient settings switch to the other endpoint from alpha 0.5 on.
 */
package raycaster.settings;

import javax.vecmath.Vector3f;

import main.MasterControl;
import main.view3d.Shader;

import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunctionType;

import raycaster.keyframes.Interpolatable;

public final class LightingSettings implements Interpolatable<LightingSettings> {
	private boolean _use_lighting=false;
	/**
	 * Stays null until lighting is switched on while a 3D view exists.
	 */
	private Shader _shader_chain=null;

	private float _ambient=0.8f;
	private float _diffuse=0.8f;
	private float _specular=0.8f;
	private float _specular_exponent=20;
	private Vector3f _light_direction=new Vector3f(0.5f,0.5f,-2);
	private GradientSettings _gradient_settings;
	{
		// The instance initializer gives every new object, including those built by interpolate,
		// central differences with hash caching before any setter runs.
		_gradient_settings=new GradientSettings(GradientFunctionType.CENTRAL_DIFFERENCES, GradientCachingMethod.HASH);
	}
	public boolean get_use_lighting() {
		return _use_lighting;
	}
	public float get_ambient() {
		return _ambient;
	}
	public float get_diffuse() {
		return _diffuse;
	}
	public float get_specular() {
		return _specular;
	}
	public Shader shader_chain(){
		return _shader_chain;
	}
	public float get_specular_exponent() {
		return _specular_exponent;
	}
	public GradientSettings get_gradient_settings() {
		return _gradient_settings;
	}
	public Vector3f get_light_direction() {
		// Returns the live vector. The setter stores the given reference, so the caller and this
		// object share it.
		return _light_direction;
	}
	public void set_light_direction(Vector3f light_direction) {
		_light_direction = light_direction;
	}
	public void set_use_lighting(boolean use_lighting) {
		// Switching on takes the lights of the 3D view where one exists; without one the renderer
		// lights along the light direction alone.
		_use_lighting=use_lighting;
		// Switching lighting off keeps any shader chain taken earlier.
		if (use_lighting && MasterControl.get_v3d()!=null) {
			_shader_chain=MasterControl.get_v3d().get_shader_chain();
		}
	}
	public void set_ambient(float ambient) {
		_ambient = ambient;
	}
	public void set_diffuse(float diffuse) {
		_diffuse = diffuse;
	}
	public void set_specular(float specular) {
		_specular = specular;
	}
	public void set_specular_exponent(float specularExponent) {
		_specular_exponent = specularExponent;
	}
	public void set_gradient_settings(GradientSettings gradientSettings) {
		_gradient_settings = gradientSettings;
	}
	@Override
	public LightingSettings interpolate(LightingSettings other, double alpha) {		
		LightingSettings ret=new LightingSettings();
		// The check is strict, so at exactly 0.5 the other endpoint's value wins.
		ret._shader_chain=(alpha<0.5)? _shader_chain:other._shader_chain;
		ret._use_lighting=(alpha<0.5)? _use_lighting:other._use_lighting;
		double ialpha=1.-alpha;
		ret._ambient=(float)(ialpha*_ambient+alpha*other._ambient);
		ret._diffuse=(float)(ialpha*_diffuse+alpha*other._diffuse);
		ret._specular=(float)(ialpha*_specular+alpha*other._specular);
		ret._specular_exponent=(float)(ialpha*_specular_exponent+alpha*other._specular_exponent);
		// The new object's default vector is overwritten and is not normalized afterwards. For
		// example, (0.5,0.5,-2) and (0,0,-2) at 0.5 give (0.25,0.25,-2).
		ret._light_direction.interpolate(_light_direction, other._light_direction, (float)alpha);
		// The chosen gradient settings object is shared with its source, not duplicated.
		ret._gradient_settings= (alpha<0.5)?_gradient_settings:other._gradient_settings;
		return ret;
	}
}
