/*
 * Checks that for b = c = 1 the two cubic pieces meet at value 1 at distance 1.
 */
package misc.grid.filter;

import org.junit.Test;

public class CubicFilterTestWithParams3 extends FilterAbstractTest {

	static final float b = 1;
	static final float c = 1;
	
	private CubicFilter f = (CubicFilter) _grid_filter;
	
	public CubicFilterTestWithParams3() {
		super(4, 0.00001f, FilterType.CUBIC, new CubicFilter.CubicFilterOptions(b, c)
		);
	}
	
	
	
	@Test
	public void test_weighting_function() {
		// The inner piece gives -3 + 0 + 4 = 1, and the outer piece gives -7 + 36 - 60 + 32 = 1.
		assert_equals(1, f.outer_weighting_function(1));
		assert_equals(1, f.inner_weighting_function(1));
	}
	



}
