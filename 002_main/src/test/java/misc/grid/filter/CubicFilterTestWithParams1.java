/*
 * Checks the cubic weights for b = c = 0 on a cube of side 4, with tolerance 1e-6.
 */
package misc.grid.filter;

import org.junit.Test;

public class CubicFilterTestWithParams1 extends FilterAbstractTest {

	static final float b = 0;
	static final float c = 0;
	
	private CubicFilter f = (CubicFilter) _grid_filter;
	
	public CubicFilterTestWithParams1() {
		super(4, 0.000001f, FilterType.CUBIC, new CubicFilter.CubicFilterOptions(b, c)
		);
	}
	
	
	
	@Test
	public void test_weighting_function() {
		// With b = c = 0 the inner cubic is 12x^3 - 18x^2 + 6, so at 0.5 it gives 1.5 - 4.5 + 6 =
		// 3.
		assert_equals(6, f.inner_weighting_function(0));
		assert_equals(3, f.inner_weighting_function(0.5f));
		assert_equals(0, f.inner_weighting_function(1));
		
		assert_equals(0, f.outer_weighting_function(1));
		assert_equals(0, f.outer_weighting_function(1.5f));
		assert_equals(0, f.outer_weighting_function(2));
	}
	



}
