package misc.grid.filter;

/** Marker interface for the filter specific option classes. */
public interface FilterOptions {
	
}
