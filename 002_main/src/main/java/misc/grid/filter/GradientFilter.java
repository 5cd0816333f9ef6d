package misc.grid.filter;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Interface for gradient functions for value interpolation on a grid. 
 */
public interface GradientFilter extends Filter {

	/**
	 * Writes into gradient_return instead of returning a new vector.
	 */
	void sample_gradient_at(float x, float y, float z, Vector3f gradient_return);
	
	void sample_gradient_at(Point3f point, Vector3f gradient_return);
}
