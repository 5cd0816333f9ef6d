/*
 * Checks how many offsets IndexOffsetCalculator returns for each radius on a 5×5×5 grid: radius 0
 * gives one, radius 1 gives 8 (a 2³ block) and radius 2 gives 64 (a 4³ block). Each list starts at
 * offset 0 and ends at its far corner's flat index.
 */
package misc.grid.filter;

import misc.grid.BitCube;
import misc.grid.RegularGrid3;

import org.junit.Assert;
import org.junit.Test;

public class FilterindexOffsetCalculatorTest {

	private final int CUBE_SIZE = 5;
	private final RegularGrid3 grid = new BitCube( CUBE_SIZE, CUBE_SIZE, CUBE_SIZE );

	@Test
	public void testCalculateOffsetsForZeroFilterRadius()
	{
		int[] offsets = IndexOffsetCalculator.calculate_index_offsets( grid, 0 );

		Assert.assertEquals( 1, offsets.length );
		Assert.assertEquals( 0, offsets[ 0 ] );
	}

	@Test
	public void testCalculateOffsetsForFilterRadiusOne()
	{
		int[] offsets = IndexOffsetCalculator.calculate_index_offsets( grid, 1 );

		// A radius-one block spans (0,0,0) to (1,1,1), so its last offset equals the flat index of
		// (1,1,1).
		Assert.assertEquals( 8, offsets.length );
		Assert.assertEquals( 0, offsets[ 0 ] );

		int last_index_offset = grid.coordinates_to_index( 1, 1, 1 );
		Assert.assertEquals( last_index_offset, offsets[ 7 ] );
	}

	@Test
	public void testCalculateOffsetsForFilterRadiusTwo()
	{
		int[] offsets = IndexOffsetCalculator.calculate_index_offsets( grid, 2 );

		Assert.assertEquals( 64, offsets.length );
		Assert.assertEquals( 0, offsets[ 0 ] );

		int last_index_offset = grid.coordinates_to_index( 3, 3, 3 );
		Assert.assertEquals( last_index_offset, offsets[ 63 ] );
	}

}
