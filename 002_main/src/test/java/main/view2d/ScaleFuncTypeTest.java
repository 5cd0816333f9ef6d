package main.view2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The area averaging scale quality: screen pixels get the area-weighted mean of the image pixels
 * they cover; the cursor (overlay) is blended by its alpha.
 */
public class ScaleFuncTypeTest
{
	@Test
	public void area_averaging_weights_covered_pixels()
	{
		assertTrue(ScaleFuncType.SCALE_AREA_AVERAGING.isExpensive());
		ScaleStrategy s = ScaleFuncType.SCALE_AREA_AVERAGING.createStrategy();

		BufferedImage src = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		src.setRGB(0, 0, 0xff000000);
		src.setRGB(1, 0, 0xffffffff);
		BufferedImage dst = new BufferedImage(6, 1, BufferedImage.TYPE_INT_RGB);
		dst.setRGB(0, 0, 0x0000ff);
		dst.setRGB(5, 0, 0x0000ff);
		// scale 2, shift 0.5: screen pixel 2 covers half of each image pixel, pixels 0 and 4
		// are half outside the image and keep half of what was there, pixel 5 lies outside
		s.paintScaled(dst, src, 2f, 1f, 0.5f, 0f, false);
		assertEquals(0x000080, dst.getRGB(0, 0) & 0xffffff);
		assertEquals(0x000000, dst.getRGB(1, 0) & 0xffffff);
		assertEquals(0x808080, dst.getRGB(2, 0) & 0xffffff);
		assertEquals(0xffffff, dst.getRGB(3, 0) & 0xffffff);
		assertEquals(0x808080, dst.getRGB(4, 0) & 0xffffff);
		assertEquals(0x0000ff, dst.getRGB(5, 0) & 0xffffff);

		// half transparent red cursor over blue
		BufferedImage cursor = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		cursor.setRGB(0, 0, 0x80ff0000);
		s.paintScaled(dst, cursor, 1f, 1f, 5f, 0f, true);
		int p = dst.getRGB(5, 0);
		assertEquals(0x80, (p >> 16) & 0xff);
		assertEquals(0x7f, p & 0xff);
	}
}
