package misc.grid.filter;

import javax.vecmath.Point3f;

/**
 * Interface for any grid filter for value interpolation on the grid.
 */
public interface GridFilter extends Filter {
	
	/**
	 * Float coordinates; the result is interpolated between grid samples.
	 */
	float sample_grid_value_at(float x, float y, float z);
	
	float sample_grid_value_at(Point3f point);
}
