/*
 * Reports how far, in voxels, a filter reads around a sample point.
 */
package misc.grid.filter;

public interface Filter {

	int get_filter_radius();
	
	
}
