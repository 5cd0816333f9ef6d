package main;

import static org.junit.Assert.assertEquals;

import gui.HistoPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import misc.grid.RegularGrid3i;

import org.junit.Test;

/**
 * The histogram of a volume with three values, as the windowing and segmentation tabs draw it.
 */
public class VoxelCubeHistogramTest
{
	/** 200 nearly everywhere, 1500 in one row and 3000 in a single voxel, as in a sphere volume */
	private static ImageStack load_three_values()
	{
		RegularGrid3i vc = ImageStack.create_voxel_cube_instance(8, 8, 8);
		for (int i = 0; i < vc.get_number_of_voxels(); i++)
			vc.set(i, 200);
		for (int x = 0; x < 8; x++)
			vc.set(x, 4, 4, 1500);
		vc.set(7, 7, 7, 3000);
		ImageStack is = MasterControl.get_is();
		is.clear();
		is.set_grid(vc);
		is.get_vch().update();
		return is;
	}

	/** the height of the bar in column x, counted from the bottom row */
	private static int bar(BufferedImage img, int x)
	{
		int h = 0;
		while (h < img.getHeight() && img.getRGB(x, img.getHeight() - 1 - h) == Color.BLACK.getRGB())
			h++;
		return h;
	}

	@Test
	public void bars_of_the_smallest_and_largest_value_are_drawn()
	{
		ImageStack is = load_three_values();
		assertEquals(200, is.get_vch().get_nonzero_min());
		assertEquals(3000, is.get_vch().get_nonzero_max());

		BufferedImage img = new BufferedImage(28, 20, BufferedImage.TYPE_INT_ARGB);
		is.get_vch().render_image(img, Color.WHITE, Color.BLACK, true, false);
		// on the log scale 503 voxels of 200 fill the height, 8 of 1500 reach 7 and the single
		// 3000 voxel, in the last column, reaches 2
		assertEquals(20, bar(img, 0));
		assertEquals(7, bar(img, 13)); // (1500 - 200) / 100 = column 13
		assertEquals(2, bar(img, 27));
		for (int x = 1; x < 27; x++)
			if (x != 13)
				assertEquals("column " + x, 0, bar(img, x));
	}

	@Test
	public void histogram_panel_paints_while_a_generator_runs()
	{
		ImageStack is = load_three_values();
		HistoPanel hp = new HistoPanel(is.get_vch(), "test");
		hp.setSize(60, 40);
		BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB);
		try {
			is.set_state(5); // as threads.SegmentingThread sets it for the run
			Graphics2D g = img.createGraphics();
			hp.paint(g);
			g.dispose();
		} finally {
			is.set_state(0);
		}
		// the frame of the panel is drawn
		assertEquals(Color.BLACK.getRGB(), img.getRGB(0, 0));
	}
}
