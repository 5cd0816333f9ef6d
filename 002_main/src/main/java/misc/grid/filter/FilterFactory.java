/*
 * Public entry points that build grid-only, gradient-only or combined filters by delegating to the
 * chosen FilterType, whose builder methods are package-private. All three return the combined
 * filter kind, with any unused input passed as null.
 */
package misc.grid.filter;

import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientFunction;

public class FilterFactory {

	public static GridFilter create_grid_filter(
			final RegularGrid3i volume, final FilterType filter_type, final FilterOptions filter_options){

		return 
				filter_type.get_grid_filter(volume, filter_options)
				;

	}
	
public static GradientFilter create_gradient_filter(
		final GradientFunction gradient_function, 
		final FilterType filter_type, final FilterOptions filter_options){

	return 
			filter_type.get_gradient_filter(gradient_function, filter_options);

}
	
public static GridAndGradientFilter create_grid_and_gradient_filter(
		final RegularGrid3i volume, 
		final GradientFunction gradient_function, 
		final FilterType filter_type, final FilterOptions filter_options){

	return 
			filter_type.get_grid_and_gradient_filter(volume, gradient_function, filter_options);

}

}
