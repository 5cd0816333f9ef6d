/*
 * Writes one synthetic DICOM slice per uncompressed transfer syntax with a test helper, loads it
 * with DiFile, and checks header fields and decoded pixels. The last test marks the pixels as
 * signed after loading and checks the offset added when they are converted.
 */
package misc.dicom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parses one slice in each uncompressed transfer syntax and decodes its pixels.
 */
public class DiFileTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/** 3 x 2 pixels whose two bytes differ, so a byte swap shows */
	private static final int[] PIXELS = {0x0102, 0x0304, 0x0506, 0x0708, 0x090A, 0x0B0C};

	/**
	 * Width 3, height 2, image number 7 and z position 4 in the assertions match the values passed
	 * to write, so any field lost in parsing shows.
	 */
	private void check(String ts) throws Exception {
		File f = _tmp.newFile();
		DicomTestFiles.write(f, ts, 3, 2, 7, 4.0, PIXELS);
		DiFile df = new DiFile();
		df.load_from_file(f);

		assertEquals(3, df.get_image_width());
		assertEquals(2, df.get_image_height());
		assertEquals(12, df.get_bits_stored());
		assertEquals(7, df.get_image_number());
		assertEquals("1.2.3.4.5", df.get_series_instance_uid());
		assertArrayEquals(new double[] {0, 0, 4}, df.get_image_pos_patient(), 0);
		assertArrayEquals(new double[] {0.5, 0.75, 2}, df.get_pixel_spacing(), 0);
		assertEquals("Rows", DiDi.get_tag_descr(0x00280010));
		// Equal pixels in each syntax mean the byte order of every 16-bit sample was read
		// correctly.
		assertArrayEquals(PIXELS, DiFileTools.convert_pixel_data(df, false, false));
	}

	@Test
	public void explicit_vr_little_endian() throws Exception {
		check(DicomTestFiles.EXPLICIT_LE);
	}

	@Test
	public void implicit_vr_little_endian() throws Exception {
		check(DicomTestFiles.IMPLICIT_LE);
	}

	@Test
	public void explicit_vr_big_endian() throws Exception {
		check(DicomTestFiles.EXPLICIT_BE);
	}

	@Test
	public void signed_pixels_are_lifted_by_half_the_range() throws Exception {
		File f = _tmp.newFile();
		// 12-bit two's complement: -1, 0, -2048, 2047, -2, 1
		DicomTestFiles.write(f, DicomTestFiles.EXPLICIT_LE, 3, 2, 7, 4.0,
				new int[] {0xFFF, 0x000, 0x800, 0x7FF, 0xFFE, 0x001});
		DiFile df = new DiFile();
		df.load_from_file(f);
		// Pixel Representation (0028,0103) = 1: signed
		df.get_data_elements().put(0x00280103, new DiDataElement(0x0028, 0x0103, VRTypes.US, new byte[] {1, 0}));

		// Signed 12-bit values gain 2048, half the range: -1 becomes 2047, -2048 becomes 0 and
		// 2047 becomes 4095.
		assertArrayEquals(new int[] {2047, 2048, 0, 4095, 2046, 2049},
				DiFileTools.convert_pixel_data(df, false, false));
	}
}
