/*
 * JUnit checks for Helper's search, clamping and rounding methods, each comparing a returned value
 * with a hand-worked result.
 */
package misc.helper;

import org.junit.Assert;
import org.junit.Test;

public class HelperTest {

	/**
	 * A tolerance of zero, so clamp results must match exactly.
	 */
	private float e = 0.0f;
	
	@Test
	public void testLastIndexOf(){
		int result = Helper.last_index_of("aaa", "a");
		Assert.assertEquals(2, result);
		
		int result2 = Helper.last_index_of("bbbb", "b");
		Assert.assertEquals(3, result2);
		
		// An empty source or an absent pattern makes indexOf return -1, which is passed back
		// unchanged.
		int result3 = Helper.last_index_of("", "a");
		Assert.assertEquals(-1, result3);
		
		int result4 = Helper.last_index_of("bbb", "a");
		Assert.assertEquals(-1, result4);
		
		int result5 = Helper.last_index_of("2957235760", "7");
		Assert.assertEquals(7, result5);
	}
	
	@Test
	public void testClamp() {
		Assert.assertEquals(0, Helper.clamp(0.0f, -2.0f, 2.0f), e);
		Assert.assertEquals(1, Helper.clamp(0.0f, 1.0f, 2.0f), e);
		Assert.assertEquals(2, Helper.clamp(3.0f, 1.0f, 2.0f), e);
	}
	
	@Test
	public void testRoundFloatUp(){
		performFloatRoundingTest(11, 10.6f);
		// Halves round away from zero: 0.5 + 0.5 casts to 1, and -0.5 - 0.5 casts to -1.
		performFloatRoundingTest(1, 0.5f);
		
		performFloatRoundingTest(-11, -10.6f);
		performFloatRoundingTest(-1, -0.5f);
		
		// -0.2 - 0.5 = -0.7, and the int cast truncates toward zero, giving 0.
		performFloatRoundingTest(0, -0.2f);
	}
	
	private void performFloatRoundingTest(int expected, float f){
		int result = Helper.round(f);
		Assert.assertEquals(expected, result);
	}
	
	@Test
	public void testRoundFloatDown(){
		performFloatRoundingTest(10, 10.49999f);
		performFloatRoundingTest(1, 1.0f);
	}
	
	@Test
	public void testRoundDoubleUp(){
		performDoubleRoundingTest(11, 10.6);
		// For 0.5 the truncated part is 0 and the remainder 0.5 is not below 0.5, so 0 + 1 is
		// returned.
		performDoubleRoundingTest(1, 0.5);
	}
	
	private void performDoubleRoundingTest(int expected, double d){
		long result = Helper.round(d);
		Assert.assertEquals(expected, result);
	}
	
	@Test
	public void testRoundDoubleDown(){
		performDoubleRoundingTest(10, 10.4999999);
		performDoubleRoundingTest(1, 1.0);
	}
}
