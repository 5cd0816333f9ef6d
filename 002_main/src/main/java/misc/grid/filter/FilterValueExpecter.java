/*
 * Gives the value a filter test expects at point (x, y, z).
 */
package misc.grid.filter;

public interface FilterValueExpecter {
	public float expect_at(double x, double y, double z);

}
