/*
 * Writes three 5 x 4 grey PNGs into a temporary folder and passes them to ImagesLoader in shuffled
 * order with explicit spacings. It then checks every voxel of the stack, the spacings, the value
 * range and the state.
 */
package loader;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import main.ImageStack;
import misc.grid.RegularGrid3i;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Imports a set of grey PNGs the way the import dialog does.
 */
public class ImagesLoaderTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void import_png_set_sorted_by_name() throws Exception {
		File dir = _tmp.newFolder();
		int w = 5, h = 4;
		File[] files = new File[3];
		for (int z = 0; z < 3; z++) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					img.getRaster().setSample(x, y, 0, 50 * z + 10 * y + x);
			// The zero-padded names img_00, img_01 and img_02 sort in the same order as z.
			files[z] = new File(dir, "img_0" + z + ".png");
			ImageIO.write(img, "png", files[z]);
		}
		// selection order is not name order; the loader sorts by name
		File[] selection = {files[2], files[0], files[1]};

		ImageStack is = new ImageStack();
		// The array holds the x, y and z spacings that the asserts at the end expect back.
		ImagesLoader loader = new ImagesLoader(is, selection, new double[] {0.2, 0.3, 1.5}, false, 0);
		loader.set_monitor(null);
		// load() runs on the test thread, so the stack is filled by the time the checks start.
		loader.load();

		RegularGrid3i vc = is.get_voxel_cube();
		assertEquals(w, vc.get_dim_x());
		assertEquals(h, vc.get_dim_y());
		assertEquals(3, vc.get_dim_z());
		for (int z = 0; z < 3; z++)
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					assertEquals("voxel " + x + "," + y + "," + z, 50 * z + 10 * y + x, vc.get(x, y, z));
		assertEquals(0.2, is.get_spacing_x(), 1e-9);
		assertEquals(0.3, is.get_spacing_y(), 1e-9);
		assertEquals(1.5, is.get_spacing_z(), 1e-9);
		// An 8 bit grey source gives a value range of 2^8 = 256.
		assertEquals(256, is.get_voxel_value_range());
		assertEquals(2, is.get_state());
	}
}
