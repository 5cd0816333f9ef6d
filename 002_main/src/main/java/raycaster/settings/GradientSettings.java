package raycaster.settings;

import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunctionType;

/**
 * Which gradient function the renderer uses and how its results are cached.
 */
public final class GradientSettings {
	private final GradientFunctionType _type;
	private final GradientCachingMethod _caching_method;

	public GradientSettings(GradientFunctionType type, GradientCachingMethod caching_method) {
		_type = type;
		_caching_method = caching_method;
	}

	public GradientFunctionType get_type() {
		return _type;
	}

	public GradientCachingMethod get_caching_method() {
		return _caching_method;
	}
}
