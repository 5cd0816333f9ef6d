/*
 * A transfer-function control point holding an integer intensity, a float opacity, an RGBA color
 * and an optional style-source string. Equality and hashing use all four fields. interpolate
 * blends opacity, intensity and color linearly and picks one style source, which lets keyframe
 * code build in-between points. The point owns its color object: set_color copies into it, and
 * get_color returns the live instance.
 */
package raycaster.settings;

import javax.vecmath.Color4f;

import raycaster.keyframes.Interpolatable;

public class ControlPoint implements Interpolatable<ControlPoint> {

	@Override
	public String toString() {		
		StringBuilder sb=new StringBuilder();
		sb.append("intensity: ").append(_intensity).append(", ");
		sb.append("opacity: ").append(_opacity).append(", ");
		sb.append("color: ").append(_color.toString()).append(", ");
		sb.append("Style source: ").append(_style_source);
		return sb.toString();
	}

	@Override
	public boolean equals(Object o){
		if (o==this) return true;
		if (o==null) return false;
		if (o instanceof ControlPoint){
			ControlPoint other=(ControlPoint)o;
			if (_opacity!=other._opacity) return false;
			if (_intensity!=other._intensity) return false;
			if (!_color.equals(other._color)) return false;
			// Two null style sources count as equal. A null source never equals a non-null one.
			if (_style_source==null) {
				if (other._style_source==null) return true;
				return false;
			}
			// This is reached only when this point's style source is non-null, so a null source on
			// the other side means the points differ.
			if (other._style_source==null){
				if (_style_source==null) return true;
				return false;
			}
			if (!_style_source.equals(other._style_source)) return false;
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Intensity bits are weighted by 2347. Points that are equal by the checks above get the
		// same hash.
		return Float.floatToIntBits(_opacity)+
				2347*Float.floatToIntBits(_intensity)+
				_color.hashCode() +
				(_style_source==null? 0:_style_source.hashCode());
	}

	@Override
	public ControlPoint interpolate(ControlPoint other, double dalpha) {
		// Equal endpoints return this very instance rather than a copy, so the caller may get back
		// a point it already holds.
		if (equals(other))
			return this;
		ControlPoint ret=new ControlPoint();
		// At alpha 0 the result has this point's values, and at 1 the other's. For example,
		// intensities 25 and 99 at alpha 0.5 give round(62.0)=62, and opacities 0.2 and 1 give
		// 0.6.
		final float alpha=(float)dalpha;
		final float ialpha=1f-alpha;
		ret._opacity=ialpha*_opacity+alpha*other._opacity;
		ret._intensity=Math.round(ialpha*_intensity+alpha*other._intensity);
		ret._color.interpolate(_color, other._color, alpha);
		// the style source is not blended; the nearer non-null one is taken
		ret._style_source=(_style_source==null)? other._style_source : 
			((other._style_source==null)? _style_source : 
				( (alpha<0.5)?_style_source:other._style_source));
		return ret;
	}

	private	float _opacity;
	private int _intensity;
	/**
	 * The color is final and owned by the point. Changes made through get_color alter this point's
	 * equality and hash.
	 */
	private final Color4f _color=new Color4f();
	private  String _style_source;

	/**
	 * The default point has intensity 0, opacity 0, an all-zero color and no style source.
	 */
	public ControlPoint(){}

	public ControlPoint(final int intensity,final float opacity){
		_opacity=opacity;
		_intensity=intensity;
	}

	public float get_opacity() {
		return _opacity;
	}

	public void set_opacity(float opacity) {
		_opacity = opacity;
	}

	public int get_intensity() {
		return _intensity;
	}

	public void set_intensity(int intensity) {
		_intensity = intensity;
	}

	public Color4f get_color() {
		return _color;
	}

	public void set_color(Color4f color) {
		_color.set(color);
	}

	public String get_style_source() {
		return _style_source;
	}

	public void set_style_source(String styleSource) {
		_style_source = styleSource;
	}
}
