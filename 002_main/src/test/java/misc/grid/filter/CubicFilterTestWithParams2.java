/*
 * Checks the cubic weights for b = 0.4 and c = 0.3, with tolerance 1e-5.
 */
package misc.grid.filter;

import org.junit.Test;

public class CubicFilterTestWithParams2 extends FilterAbstractTest {

	static final float b = 0.4f;
	static final float c = 0.3f;
	
	private CubicFilter f = (CubicFilter) _grid_filter;
	
	public CubicFilterTestWithParams2() {
		super(4, 0.00001f, FilterType.CUBIC, new CubicFilter.CubicFilterOptions(b, c)
		);
	}
	
	
	
	@Test
	public void test_weighting_function() {
		// Here the inner coefficients are 6.6, -11.4 and 5.2, and the outer ones are -2.2, 11.4,
		// -19.2 and 10.4; both pieces give 0.4 at distance 1.
		assert_equals(5.2f, f.inner_weighting_function(0));
		assert_equals(3.175f, f.inner_weighting_function(0.5f));
		assert_equals(0.4f, f.inner_weighting_function(1));
		
		assert_equals(0.4f, f.outer_weighting_function(1));
		assert_equals(-0.175f, f.outer_weighting_function(1.5f));
		assert_equals(0, f.outer_weighting_function(2));
	}
	



}
