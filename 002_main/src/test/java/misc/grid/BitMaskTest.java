/*
 * Tests BitMask with real brush images and with a hand-set mask. read_brush crops each image to
 * the bounding box of its non-zero pixels and copies those pixels into a mask. The brush test then
 * checks the size, the symmetry and the filled cells for sizes 1 to 8.
 */
package misc.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Brush masks: the non-transparent pixels of a brush image in a BitMask (as the manual drawing
 * tool reads resources/gfx/freedraw_*.png), and bits on both sides of an int border.
 */
public class BitMaskTest
{
	/** The mask of the drawn pixels, cut to their bounding box. */
	private static BitMask read_brush(String name) throws IOException
	{
		// The path is relative, so the tests must run from a directory that contains
		// resources/gfx.
		BufferedImage bi = ImageIO.read(new File("resources/gfx/" + name));
		int min_x = Integer.MAX_VALUE, min_y = Integer.MAX_VALUE, max_x = -1, max_y = -1;
		for (int y = 0; y < bi.getHeight(); y++)
			for (int x = 0; x < bi.getWidth(); x++)
				if (bi.getRGB(x, y) != 0) {
					min_x = Math.min(min_x, x);
					min_y = Math.min(min_y, y);
					max_x = Math.max(max_x, x);
					max_y = Math.max(max_y, y);
				}
		BitMask bm = new BitMask(max_x - min_x + 1, max_y - min_y + 1);
		for (int y = min_y; y <= max_y; y++)
			for (int x = min_x; x <= max_x; x++)
				if (bi.getRGB(x, y) != 0)
					bm.setXY(x - min_x, y - min_y, true);
		return bm;
	}

	@Test
	public void brushes_are_discs_and_squares_of_growing_size() throws IOException
	{
		for (int n = 1; n <= 8; n++) {
			// Brush n has a side of 2n-1 pixels: n = 1 gives 1 and n = 8 gives 15.
			int d = 2 * n - 1;
			BitMask c = read_brush("freedraw_c" + n + ".png");
			BitMask s = read_brush("freedraw_s" + n + ".png");
			assertEquals(d, c.get_dim_x());
			assertEquals(d, c.get_dim_y());
			assertEquals(d, s.get_dim_x());
			for (int y = 0; y < d; y++)
				for (int x = 0; x < d; x++) {
					assertTrue(s.getXY(x, y));
					// Mirroring in x and swapping x with y must both leave the disc unchanged.
					assertEquals(c.getXY(x, y), c.getXY(d - 1 - x, y));
					assertEquals(c.getXY(x, y), c.getXY(y, x));
				}
			// The top middle, left middle and centre are always set, and from n = 3 the corner is
			// empty.
			assertTrue(c.getXY(d / 2, 0) && c.getXY(0, d / 2) && c.getXY(d / 2, d / 2));
			if (n > 2)
				assertFalse(c.getXY(0, 0));
		}
	}

	@Test
	public void bits_beside_an_int_border_are_kept_apart()
	{
		// A row of 40 bits crosses from x = 31 to x = 32, so clearing 32 must leave 31 set and
		// rows 0 and 2 untouched.
		BitMask bm = new BitMask(40, 3);
		bm.setXY(31, 1, true);
		bm.setXY(32, 1, true);
		bm.setXY(32, 1, false);
		assertTrue(bm.getXY(31, 1));
		assertFalse(bm.getXY(32, 1));
		assertFalse(bm.getXY(31, 0));
		assertFalse(bm.getXY(31, 2));
	}
}
