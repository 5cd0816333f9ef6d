package misc;

import org.junit.Assert;
import org.junit.Test;

import misc.VoxelColorTable.VoxelColorMode;

public class VoxelColorTableTest {

	@Test
	public void testPseudoColorAboveMaxEqualsMax(){
		VoxelColorTable vct = new VoxelColorTable(300);
		vct.init_roi_func(100, 200, VoxelColorMode.PSEUDO);
		// Values above the window show the color of the window's upper end.
		Assert.assertEquals(vct._colors[200], vct._colors[250]);
	}
}
