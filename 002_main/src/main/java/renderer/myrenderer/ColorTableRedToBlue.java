package renderer.myrenderer;

import java.awt.Color;

/**
 * Maps a value to a colour on the hue ramp from red (value at max) to blue (value
 * at min), at a fixed HSV value and saturation. Values outside [min, max] take the
 * colour of the nearer end.
 */
public class ColorTableRedToBlue {

	/** Hue of blue on the 0..1 hue circle; red is 0. */
	private static final float BLUE_HUE = 2f / 3f;

	private final float _value;
	private final float _saturation;
	private float _max = 1f;
	private float _min = 0f;

	public ColorTableRedToBlue(float value, float saturation) {
		_value = value;
		_saturation = saturation;
	}

	/** The values shown as red (max) and blue (min). */
	public void setHueConversionRange(float max, float min) {
		_max = max;
		_min = min;
	}

	public Color getColor(float v) {
		float f = (_max > _min) ? (_max - v) / (_max - _min) : 0f;
		f = Math.max(0f, Math.min(1f, f));
		return Color.getHSBColor(f * BLUE_HUE, _saturation, _value);
	}
}
