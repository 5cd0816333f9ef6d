package misc.grid.gradients;

import misc.grid.RegularGrid3i;

/**
 * Base class for gradient caches, delegating the filter radius and normalization
 * settings to the wrapped GradientFunction implementation.
 *
 */
abstract class AbstractGradientCache extends AbstractGradientFunction {

	protected final GradientFunction _gradient_function;
	
	AbstractGradientCache(RegularGrid3i volume, GradientFunction gradient_function)
	{
		super(volume);
		
		_gradient_function = gradient_function;
	}
	
	
	/**
	 * Radius and normalization live on the wrapped function.
	 */
	@Override
	public int get_filter_radius()
	{
		return _gradient_function.get_filter_radius();
	}
	
	
	/**
	 * Only forwards the flag; values this cache already holds are not touched here.
	 */
	@Override
	public void set_normalized(boolean normalized)
	{
		_gradient_function.set_normalized(normalized);
	}
}
