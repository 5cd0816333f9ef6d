/*
 * Enumerates the filter kinds. Each constant overrides one builder that creates a combined
 * grid-and-gradient filter. The grid-only and gradient-only builders reuse it with the missing
 * input set to null, which AbstractFilter accepts as long as the other input is present. Only
 * CUBIC reads the options.
 */
package misc.grid.filter;

import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube;
import misc.grid.gradients.GradientFunction;

public enum FilterType {

	TRILINEAR {

		@Override
		GridAndGradientFilter get_grid_and_gradient_filter(
				final RegularGrid3i volume, 
				final GradientFunction gradient_function, 
				final FilterOptions filter_options) {
			return new TrilinearFilter(volume, gradient_function);

		}

	},

	/**
	 * b=0:Key's filter
	 * b=1:B-Spline
	 * b=1/3;c=1/3:Mitchel filter
	 * b=0;c=1/2:Catmull-Rom cubic
	 */
	CUBIC {

		@Override
		GridAndGradientFilter get_grid_and_gradient_filter(
				final RegularGrid3i volume, 
				final GradientFunction gradient_function, 
				final FilterOptions filter_options) {
			// The options must be CubicFilterOptions; otherwise this cast throws
			// ClassCastException.
			return new CubicFilter(volume, gradient_function, 
					(CubicFilter.CubicFilterOptions)filter_options);

		}

	}, 

	WINDOWED_SINC {
		@Override
		GridAndGradientFilter get_grid_and_gradient_filter(
				final RegularGrid3i volume, 
				final GradientFunction gradient_function, 
				final FilterOptions filter_options) {
			return new WindowedSincFilter(volume, gradient_function);

		}
	},

	NEAREST_NEIGHBOUR {
		@Override
		GridAndGradientFilter get_grid_and_gradient_filter(
				final RegularGrid3i volume, 
				final GradientFunction gradient_function, 
				final FilterOptions filter_options) {
			return new NearestNeighbourFilter(volume, gradient_function);

		}
	};

	abstract GridAndGradientFilter get_grid_and_gradient_filter(final RegularGrid3i volume, final GradientFunction gradient_function, final FilterOptions filter_options);
	

	GridFilter get_grid_filter(final RegularGrid3i volume, final FilterOptions filter_options) {
		return get_grid_and_gradient_filter(volume, null, filter_options);
	}

	GradientFilter get_gradient_filter(final GradientFunction gradient_function, final FilterOptions filter_options) {
		return get_grid_and_gradient_filter(null, gradient_function, filter_options);
	}

	public int get_filter_radius() {
		// Builds a throwaway grid filter on an empty cube only to read its radius. Cubic options
		// are passed because CUBIC casts them and the other constants ignore them.
		Filter f = get_grid_filter(new VoxelCube(0, 0, 0), new CubicFilter.CubicFilterOptions(0, 0));
		return f.get_filter_radius();
	}


}
