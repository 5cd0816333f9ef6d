/*
 * Lists the available gradient stencils; each constant builds its implementation for a given
 * volume.
 */
package misc.grid.gradients;

import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube;

public enum GradientFunctionType {

	CENTRAL_DIFFERENCES {
		@Override
		GradientFunction get_gradient_function_implementation(RegularGrid3i volume) {
			return new CentralDifferenceFunction(volume);
		}
	},


	NEUMANN_4D_LINEAR_REGRESSION {
		@Override
		GradientFunction get_gradient_function_implementation(RegularGrid3i volume) {
			return new RegressionGradients(volume);
		}
	};
	
	
	abstract GradientFunction get_gradient_function_implementation(RegularGrid3i volume);
	
	
	public int get_filter_radius() {
		
		// Builds a throwaway instance on an empty 0×0×0 cube only to ask its radius; for example,
		// central differences give 1.
		GradientFunction gf = get_gradient_function_implementation( new VoxelCube(0, 0, 0) );
		return gf.get_filter_radius();
	}
}
