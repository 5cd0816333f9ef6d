/*
 * Combines grid-value and gradient sampling, so one call returns an interpolated value and also
 * fills a gradient vector.
 */
package misc.grid.filter;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public interface GridAndGradientFilter extends GridFilter, GradientFilter {

	float sample_grid_value_and_gradient_at(float x, float y, float z, Vector3f gradient_return);
	
	float sample_grid_value_and_gradient_at(Point3f point, Vector3f gradient_return);
}
